/*
 * Holds the second version of the user preferences as a mutable data class that Jackson reads and
 * writes as JSON. Each property has a default, so keys missing from a stored file fall back to
 * those values. getWritableCopy turns the object into JSON and reads it back as
 * WritableUserPreferencesV1. updatePreferences overwrites this instance from any UserPreferences,
 * and it uses deepCopy so the path lists are not shared with the source.
 */
package com.ixranix.pref

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonView
import com.fasterxml.jackson.module.kotlin.readValue
import com.ixranix.util.ParameterFormatter
import com.ixranix.util.StringUtils
import java.io.IOException
import java.util.UUID
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
data class WritableUserPreferencesV2 (
	@JsonProperty("filesPaths") override var filesPaths: List<ContentPath> = emptyList(),
	@JsonProperty("opusPaths") override var opusPaths: List<ContentPath> = emptyList(),
	@JsonProperty("users") override var users: List<User> = emptyList(),
	@JsonView(PublicPref::class)
	@JsonProperty("isFilesProviderEnabled") override var isFilesProviderEnabled: Boolean = false,
	@JsonView(PublicPref::class)
	@JsonProperty("isOpdsProviderEnabled") override var isOpdsProviderEnabled: Boolean = false,
	@JsonView(PublicPref::class)
	@JsonProperty("isUserManagementEnabled") override var isUserManagementEnabled: Boolean = false,
	@JsonView(PublicPref::class)
	@JsonProperty("libraryPortNumber") override var libraryPortNumber: Int = 2202,
	@JsonProperty("adminPortNumber") override var adminPortNumber: Int = 2203,
	@JsonView(PublicPref::class)
	@JsonProperty("opusWidth") override var opusWidth: Int = 160,
	@JsonView(PublicPref::class)
	@JsonProperty("opusHeight") override var opusHeight: Int = 230,
	@JsonView(PublicPref::class)
	@JsonProperty("opusPaginationNumber") override var opusPaginationNumber: Int = 30,
	@JsonProperty("autoscanPeriod") override var autoScanPeriod: Int = 0,
	@JsonProperty("isRemoteAdminEnabled") override var isRemoteAdminEnabled: Boolean = false,
	@JsonView(PublicPref::class)
	@JsonProperty("theme") override var theme: String = "default",
	@JsonProperty("shrunkPageHeight") override var shrunkPageHeight: Int = 2500,
	@JsonProperty("shrunkPageWidth") override var shrunkPageWidth: Int = 1536,
	@JsonProperty("isShrinkingCacheEnabled") override var isShrinkingCacheEnabled: Boolean = false,
	override var shrinkingCachePath: String = "",
	@JsonView(PublicPref::class)
	@JsonProperty("reverseProxyPrefix") override var reverseProxyPrefix: String = "",
	@JsonProperty("autoScanAtLaunch") override var isAutoScanAtLaunch: Boolean = true,
	@JsonProperty("keystorePath") override var keyStorePath: String = "",
	@JsonProperty("keystorePassword") override var keyStorePassword: String = "",
	@JsonProperty("folderExclusionPattern") override var scanExclusionPattern: String = "",
	@JsonView(PublicPref::class)
	@JsonProperty("bypassSingleRootFolder") override var isBypassSingleRootFolder: Boolean = false,
	@JsonView(PublicPref::class)
	@JsonProperty("enableFolderMetadataDisplay") override var isEnableFolderMetadataDisplay: Boolean = false,
	@JsonView(PublicPref::class)
	@JsonProperty("displayTitleInsteadOfFileName") override var isDisplayTitleInsteadOfFileName: Boolean = false,
	@JsonProperty("keepUnreachableSharedFolders") override var isKeepUnreachableSharedFolders: Boolean = false,
	@JsonProperty("thumbnailCompressionQuality") override var thumbnailCompressionQuality: Float = .75f,
	@JsonProperty("isDebugModeEnabled") override var isDebugModeEnabled: Boolean = false,
	@JsonProperty("isLogDuplicates") override var isLogDuplicates: Boolean = false,
	@JsonProperty("instanceId") override var instanceId: String = UUID.randomUUID().toString().replace("-", ""),
	@JsonProperty("isRemoteScanTriggerAllowed") override var isRemoteScanTriggerAllowed: Boolean = false,
	@JsonProperty("isRemoteShutdownAllowed") override var isRemoteShutdownAllowed: Boolean = false,
	@JsonProperty("secretApiKey") override var secretApiKey: String = StringUtils.randomString(30),
	@JsonProperty("isMinimizeToTray") override var isMinimizeToTray: Boolean = false,
	@JsonProperty("isMinimizeOnStartup") override var isMinimizeOnStartup: Boolean = false,
	@JsonProperty("databaseBackupFolder") override var databaseBackupFolder: String = "") : UserPreferences {


	// Builds a V1 copy by serializing these preferences to JSON and reading them back
	fun getWritableCopy(): WritableUserPreferencesV1? {
		// The copy works only where the JSON names written here match what the V1 class reads.
		return try {
			val asString = ParameterFormatter.objectMapper().writeValueAsString(this)
			// The target type is inferred from the declared return type through the Kotlin
			// readValue extension.
			ParameterFormatter.objectMapper().readValue(asString)
		} catch (e: IOException) {
			// On an IOException the error is logged and null is returned, so callers must handle
			// null.
			logger.error("Could not generate copy of user preferences", e)
			null
		}
	}

	// Copies every property of newPrefs onto this instance; all 37 constructor properties are
	// assigned. The path lists are rebuilt by deepCopy, so later changes to newPrefs' lists or to
	// their authorized-user lists do not reach this object.
	fun updatePreferences(newPrefs: UserPreferences) {
		this.filesPaths = deepCopy(newPrefs.filesPaths)
		this.opusPaths = deepCopy(newPrefs.opusPaths)
		// Only the list is new here. The User elements are the same objects as in newPrefs.
		this.users = ArrayList(newPrefs.users)
		this.isFilesProviderEnabled = newPrefs.isFilesProviderEnabled
		this.isUserManagementEnabled = newPrefs.isUserManagementEnabled
		this.isRemoteAdminEnabled = newPrefs.isRemoteAdminEnabled
		this.libraryPortNumber = newPrefs.libraryPortNumber
		this.adminPortNumber = newPrefs.adminPortNumber
		this.opusWidth = newPrefs.opusWidth
		this.opusHeight = newPrefs.opusHeight
		this.opusPaginationNumber = newPrefs.opusPaginationNumber
		this.isMinimizeToTray = newPrefs.isMinimizeToTray
		this.isMinimizeOnStartup = newPrefs.isMinimizeOnStartup
		this.autoScanPeriod = newPrefs.autoScanPeriod
		this.theme = newPrefs.theme
		this.isShrinkingCacheEnabled = newPrefs.isShrinkingCacheEnabled
		this.shrunkPageWidth = newPrefs.shrunkPageWidth
		this.shrunkPageHeight = newPrefs.shrunkPageHeight
		this.shrinkingCachePath = newPrefs.shrinkingCachePath
		this.isAutoScanAtLaunch = newPrefs.isAutoScanAtLaunch
		this.reverseProxyPrefix = newPrefs.reverseProxyPrefix
		this.keyStorePath = newPrefs.keyStorePath
		this.keyStorePassword = newPrefs.keyStorePassword
		this.isOpdsProviderEnabled = newPrefs.isOpdsProviderEnabled
		this.scanExclusionPattern = newPrefs.scanExclusionPattern
		this.isBypassSingleRootFolder = newPrefs.isBypassSingleRootFolder
		this.isEnableFolderMetadataDisplay = newPrefs.isEnableFolderMetadataDisplay
		this.isDisplayTitleInsteadOfFileName = newPrefs.isDisplayTitleInsteadOfFileName
		this.isKeepUnreachableSharedFolders = newPrefs.isKeepUnreachableSharedFolders
		this.instanceId = newPrefs.instanceId
		this.thumbnailCompressionQuality = newPrefs.thumbnailCompressionQuality
		this.isDebugModeEnabled = newPrefs.isDebugModeEnabled
		this.isRemoteScanTriggerAllowed = newPrefs.isRemoteScanTriggerAllowed
		this.isRemoteShutdownAllowed = newPrefs.isRemoteShutdownAllowed
		this.secretApiKey = newPrefs.secretApiKey
		this.isLogDuplicates = newPrefs.isLogDuplicates
		this.databaseBackupFolder = newPrefs.databaseBackupFolder
	}

	// Returns a new list of new ContentPath objects, presized to the source length. For example,
	// two source paths give two fresh entries, each with its own authorizedUsers list, and an
	// empty input gives an empty list.
	private fun deepCopy(paths: List<ContentPath>): List<ContentPath> {
		val copy = ArrayList<ContentPath>(paths.size)
		for (path in paths) {
			// pathString, category and isCalibreLibrary are passed along unchanged. Only
			// authorizedUsers is copied into a new ArrayList.
			copy.add(ContentPath(path.pathString, ArrayList(path.authorizedUsers), path.category, path.isCalibreLibrary))
		}

		return copy
	}
}

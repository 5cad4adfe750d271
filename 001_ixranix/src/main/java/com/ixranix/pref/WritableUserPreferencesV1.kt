/*
 * Holds the user's preferences as a mutable data class that Jackson writes to and reads from JSON,
 * with a default for every property, so keys missing from the JSON keep their defaults. Several
 * JSON names differ from the Kotlin names: autoScanPeriod maps to "autoscanPeriod",
 * scanExclusionPattern to "folderExclusionPattern", and keyStorePath and keyStorePassword to
 * "keystorePath" and "keystorePassword". Fields tagged with the PublicPref view form a subset that
 * serializing with that view selects; whether untagged fields are also written under the view
 * depends on the mapper's DEFAULT_VIEW_INCLUSION setting. Each construction that is given no
 * instanceId or secretApiKey generates fresh values. instanceId is a random UUID with its hyphens
 * removed, and secretApiKey comes from StringUtils.randomString(30).
 */
package com.ixranix.pref

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonView
import com.ixranix.util.StringUtils
import java.util.UUID

@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
data class WritableUserPreferencesV1 (
    @JsonProperty("filesPaths")
    var filesPaths: List<ContentPath> = listOf(),

    @JsonProperty("comicsPaths")
    var comicsPaths: List<ContentPath> = listOf(),

    @JsonProperty("booksPaths")
    var booksPaths: List<ContentPath> = listOf(),

    @JsonProperty("users")
    var users: List<User> = listOf(),

    @JsonView(PublicPref::class)
    @JsonProperty("isFilesProviderEnabled")
    var isFilesProviderEnabled: Boolean = true,

    @JsonView(PublicPref::class)
    @JsonProperty("isComicsProviderEnabled")
    var isComicsProviderEnabled: Boolean = true,

    @JsonView(PublicPref::class)
    @JsonProperty("isBooksProviderEnabled")
    var isBooksProviderEnabled: Boolean = true,

    @JsonView(PublicPref::class)
    @JsonProperty("isOpdsProviderEnabled")
    var isOpdsProviderEnabled: Boolean = false,

    @JsonView(PublicPref::class)
    @JsonProperty("isUserManagementEnabled")
    var isUserManagementEnabled: Boolean = false,

    @JsonView(PublicPref::class)
    @JsonProperty("libraryPortNumber")
    var libraryPortNumber: Int = 2202,

    @JsonProperty("adminPortNumber")
    var adminPortNumber: Int = 2203,

    @JsonView(PublicPref::class)
    @JsonProperty("comicWidth")
    var comicWidth: Int = 160,
    @JsonView(PublicPref::class)
    @JsonProperty("comicHeight")
    var comicHeight: Int = 230,
    @JsonView(PublicPref::class)
    @JsonProperty("comicsPaginationNumber")
    var comicsPaginationNumber: Int = 30,

    @JsonView(PublicPref::class)
    @JsonProperty("bookWidth")
    var bookWidth: Int = 160,
    @JsonView(PublicPref::class)
    @JsonProperty("bookHeight")
    var bookHeight: Int = 230,
    @JsonView(PublicPref::class)
    @JsonProperty("booksPaginationNumber")
    var booksPaginationNumber: Int = 30,

    @JsonProperty("autoscanPeriod")
    var autoScanPeriod: Int = 0,

    @JsonProperty("isRemoteAdminEnabled")
    var isRemoteAdminEnabled: Boolean = false,

    @JsonView(PublicPref::class)
    @JsonProperty("theme")
    var theme: String = "default",

    @JsonProperty("shrunkPageHeight")
    var shrunkPageHeight: Int = 2500,

    @JsonProperty("shrunkPageWidth")
    var shrunkPageWidth: Int = 1536,

    @JsonProperty("isShrinkingCacheEnabled")
    var isShrinkingCacheEnabled: Boolean = false,

    var shrinkingCachePath: String = "",

    @JsonView(PublicPref::class)
    @JsonProperty("reverseProxyPrefix")
    var reverseProxyPrefix: String = "",

    @JsonProperty("autoScanAtLaunch")
    var isAutoScanAtLaunch: Boolean = true,

    @JsonProperty("keystorePath")
    var keyStorePath: String = "",

    @JsonProperty("keystorePassword")
    var keyStorePassword: String = "",

    @JsonProperty("folderExclusionPattern")
    var scanExclusionPattern: String = "",

    @JsonView(PublicPref::class)
    @JsonProperty("bypassSingleRootFolder")
    var isBypassSingleRootFolder: Boolean = false,

    @JsonProperty("isCalibreLibrary")
    var isCalibreLibrary: Boolean = false,

    @JsonView(PublicPref::class)
    @JsonProperty("enableFolderMetadataDisplay")
    var isEnableFolderMetadataDisplay: Boolean = false,

    @JsonView(PublicPref::class)
    @JsonProperty("bookmarkUsingCookies")
    var isBookmarkUsingCookies: Boolean = false,

    @JsonView(PublicPref::class)
    @JsonProperty("displayTitleInsteadOfFileName")
    var isDisplayTitleInsteadOfFileName: Boolean = false,

    @JsonProperty("keepUnreachableSharedFolders")
    var isKeepUnreachableSharedFolders: Boolean = false,

    @JsonProperty("thumbnailCompressionQuality")
    var thumbnailCompressionQuality: Float = 0.75f,

    /** Used to identify this instance. */
    @JsonProperty("instanceId")
    var instanceId: String = UUID.randomUUID().toString().replace("-", ""),

    @JsonProperty("isRemoteScanTriggerAllowed")
    var isRemoteScanTriggerAllowed: Boolean = false,

    @JsonProperty("secretApiKey")
    var secretApiKey: String = StringUtils.randomString(30),

    @JsonProperty("isRemoteShutdownAllowed")
    var isRemoteShutdownAllowed: Boolean = false,

    @JsonProperty("isMinimizeToTray")
    var isMinimizeToTray: Boolean = false,

    @JsonProperty("isMinimizeOnStartup")
    var isMinimizeOnStartup: Boolean = false,
)

/*
 * Reads and writes user preferences as JSON files in a given directory, using the mapper from
 * ParameterFormatter. A load prefers the V2 file. If that file is absent, the load migrates a V1
 * file when one exists or else builds defaults, and then writes the result as the V2 file. Saving
 * overwrites the V2 file with whatever UserPreferences it is given. The V1 file is only ever read
 * here.
 */
package com.ixranix.pref

import com.fasterxml.jackson.core.type.TypeReference
import com.ixranix.json.ParameterFormatter
import com.ixranix.json.ParameterFormatter.toJson
import java.io.File
import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}

internal const val PREFERENCE_FILE_V1 = "preferences.json"
internal const val PREFERENCE_FILE_V2 = "preferences-2.json"

/**
 * Manages get / save operation related to preferences
 */
class PreferencesRepository(private val prefDirectory: File) {
    /**
     * Nothing here catches errors, so unreadable JSON or a missing directory makes the read or the
     * write throw to the caller.
     */
    fun loadPreferences(): WritableUserPreferencesV2 {
        logger.info { "Loading preferences..." }
        val prefFileV2 = File(prefDirectory, PREFERENCE_FILE_V2)
        return if (prefFileV2.exists()) {
            ParameterFormatter.mapper().readValue(
                prefFileV2.readText(),
                object : TypeReference<WritableUserPreferencesV2>() {},
            )
        } else {
            val prefFileV1 = File(prefDirectory, PREFERENCE_FILE_V1)
            val newPref = if (prefFileV1.exists()) {
                convertV1toV2(ParameterFormatter.mapper().readValue(prefFileV1.readText(), object : TypeReference<WritableUserPreferencesV1>() {}))
            } else {
                // This call passes no arguments, which shows that every WritableUserPreferencesV2
                // parameter has a default value.
                WritableUserPreferencesV2()
            }
            // Persisting the migrated or default result means the next call takes the V2 branch
            // and skips both the V1 read and the conversion.
            prefFileV2.writeText(newPref.toJson())

            newPref
        }
    }

    /**
     * Accepts any UserPreferences implementation and replaces the whole V2 file with its toJson
     * output. The V1 file is left as it is.
     */
    fun savePreferences(prefs: UserPreferences) {
        logger.info { "Saving preferences..." }
        File(prefDirectory, PREFERENCE_FILE_V2).writeText(prefs.toJson())
    }

    /**
     * Copies V1 fields one by one into V2. The comic width, height and pagination settings become
     * the opus ones, and comicsPaths and booksPaths merge into one opusPaths list. V2 parameters
     * not passed here keep their defaults.
     */
    private fun convertV1toV2(prefV1: WritableUserPreferencesV1) =
        WritableUserPreferencesV2(
            filesPaths = prefV1.filesPaths,
            opusPaths = buildList {
                // Comic paths come first, each tagged comics with the last flag false. For
                // example, two comic paths and one book path give three entries, with the book
                // last.
                addAll(prefV1.comicsPaths.map { ContentPath(it.pathString, it.authorizedUsers, Category.comics, false) })
                addAll(
                    prefV1.booksPaths.map {
                        // Every book path carries the single V1 isCalibreLibrary value, so all
                        // migrated book entries share one flag.
                        ContentPath(it.pathString, it.authorizedUsers, Category.books, prefV1.isCalibreLibrary)
                    },
                )
            },
            users = prefV1.users,
            isFilesProviderEnabled = prefV1.isFilesProviderEnabled,
            isOpdsProviderEnabled = prefV1.isOpdsProviderEnabled,
            isUserManagementEnabled = prefV1.isUserManagementEnabled,
            libraryPortNumber = prefV1.libraryPortNumber,
            adminPortNumber = prefV1.adminPortNumber,
            opusWidth = prefV1.comicWidth,
            opusHeight = prefV1.comicHeight,
            opusPaginationNumber = prefV1.comicsPaginationNumber,
            autoScanPeriod = prefV1.autoScanPeriod,
            isRemoteAdminEnabled = prefV1.isRemoteAdminEnabled,
            theme = prefV1.theme,
            shrunkPageHeight = prefV1.shrunkPageHeight,
            shrunkPageWidth = prefV1.shrunkPageWidth,
            isShrinkingCacheEnabled = prefV1.isShrinkingCacheEnabled,
            shrinkingCachePath = prefV1.shrinkingCachePath,
            reverseProxyPrefix = prefV1.reverseProxyPrefix,
            isAutoScanAtLaunch = prefV1.isAutoScanAtLaunch,
            keyStorePath = prefV1.keyStorePath,
            keyStorePassword = prefV1.keyStorePassword,
            scanExclusionPattern = prefV1.scanExclusionPattern,
            isBypassSingleRootFolder = prefV1.isBypassSingleRootFolder,
            isEnableFolderMetadataDisplay = prefV1.isEnableFolderMetadataDisplay,
            isDisplayTitleInsteadOfFileName = prefV1.isDisplayTitleInsteadOfFileName,
            isKeepUnreachableSharedFolders = prefV1.isKeepUnreachableSharedFolders,
            thumbnailCompressionQuality = prefV1.thumbnailCompressionQuality,
            instanceId = prefV1.instanceId,
            isRemoteScanTriggerAllowed = prefV1.isRemoteScanTriggerAllowed,
            isRemoteShutdownAllowed = prefV1.isRemoteShutdownAllowed,
            secretApiKey = prefV1.secretApiKey,
            isMinimizeToTray = prefV1.isMinimizeToTray,
            isMinimizeOnStartup = prefV1.isMinimizeOnStartup,
        )
}

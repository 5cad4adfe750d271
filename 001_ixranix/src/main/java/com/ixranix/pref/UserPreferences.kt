/*
 * Defines a read-only view of the user settings that PreferencesRepository serialises on save and
 * that its V1-to-V2 migration fills. filesPaths and opusPaths both hold ContentPath entries; opus
 * entries carry a category.
 */
package com.ixranix.pref

interface UserPreferences {
    val filesPaths: List<ContentPath>
    /**
     * After migration from V1 this holds the comics entries followed by the books entries.
     */
    val opusPaths: List<ContentPath>
    val users: List<User>
    val isFilesProviderEnabled: Boolean
    val isOpdsProviderEnabled: Boolean
    val isUserManagementEnabled: Boolean
    /**
     * Migration fills these from the V1 port fields through the libraryPortNumber and
     * adminPortNumber arguments.
     */
    val libraryPortNumber: Int
    val adminPortNumber: Int
    val opusWidth: Int
    val opusHeight: Int
    val opusPaginationNumber: Int
    val autoScanPeriod: Int
    val isRemoteAdminEnabled: Boolean
    val theme: String
    val shrunkPageHeight: Int
    val shrunkPageWidth: Int
    val isShrinkingCacheEnabled: Boolean
    val shrinkingCachePath: String
    val reverseProxyPrefix: String
    val isAutoScanAtLaunch: Boolean
    val keyStorePath: String
    val keyStorePassword: String
    val scanExclusionPattern: String
    val isBypassSingleRootFolder: Boolean
    val isEnableFolderMetadataDisplay: Boolean
    val isDisplayTitleInsteadOfFileName: Boolean
    val isKeepUnreachableSharedFolders: Boolean
    val thumbnailCompressionQuality: Float
    val instanceId: String
    val isRemoteScanTriggerAllowed: Boolean
    val isRemoteShutdownAllowed: Boolean
    val secretApiKey: String
    val isMinimizeToTray: Boolean
    val isMinimizeOnStartup: Boolean
    /**
     * isDebugModeEnabled, isLogDuplicates and databaseBackupFolder have no V1 source, so
     * preferences migrated from V1 get WritableUserPreferencesV2's default values for them.
     */
    val isDebugModeEnabled: Boolean
    val isLogDuplicates: Boolean
    val databaseBackupFolder: String
}

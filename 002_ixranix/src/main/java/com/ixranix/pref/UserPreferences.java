package com.ixranix.pref;

import java.util.List;

/**
 * Read-only view of the settings. WritableUserPreferences adds the setters, the JSON handling and
 * the change notification.
 */
public interface UserPreferences {

    List<ContentPath> getFilesPaths();

    List<ContentPath> getComicsPaths();

    List<ContentPath> getBooksPaths();

    List<User> getUsers();

    boolean isFilesProviderEnabled();

    boolean isComicsProviderEnabled();

    boolean isBooksProviderEnabled();

    boolean isOpdsProviderEnabled();

    boolean isUserManagementEnabled();

    int getLibraryPortNumber();

    int getAdminPortNumber();

    /**
     * In WritableUserPreferences the width, height and pagination getters never return less than
     * 1, whatever value is stored.
     */
    int getComicWidth();

    int getComicHeight();

    int getComicsPaginationNumber();

    int getBookWidth();

    int getBookHeight();

    int getBooksPaginationNumber();

    boolean doMinimizeToTray();

    boolean doMinimizeOnStartup();

    int getAutoScanPeriod();

    boolean isRemoteAdminEnabled();

    String getTheme();

    int getShrunkPageHeight();

    int getShrunkPageWidth();

    boolean isShrinkingCacheEnabled();

    String getShrinkingCachePath();

    String getReverseProxyPrefix();

    boolean isAutoScanAtLaunch();

    String getKeyStorePath();

    String getKeyStorePassword();

    String getScanExclusionPattern();

    boolean isBypassSingleRootFolder();

    /**
     * Each registered listener is called after every updatePreferences call. The same listener
     * added twice is called twice.
     */
    void addListener(PreferencesListener listener);

    boolean isEnableFolderMetadataDisplay();

    boolean isBookmarkUsingCookies();

    boolean isDisplayTitleInsteadOfFileName();

    boolean isKeepUnreachableSharedFolders();

    /**
     * Get preference with name {@code prefName}.
     * @param prefName preference name
     * @return preference value or null if not found
     */
    Object getProperty(String prefName);

    /**
     * Get all preferences which may be substituted in a text.
     * @return preferences array with pref names that can be substituted in text
     */
    String[] getAllSubstituableParams();
}

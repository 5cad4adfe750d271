/*
 * Mutable UserPreferences whose fields Jackson reads and writes directly, using the JSON names
 * given in each @JsonProperty rather than getters or setters. serialize and deserialize convert to
 * and from JSON, getWritableCopy builds an independent copy by a round trip through both, and
 * serializeAsPublicPreferences writes through the PublicPref view that tagged fields belong to.
 * updatePreferences overwrites every stored value from another UserPreferences, copying the path
 * lists, and then notifies each registered listener in order. Defaults come from the field
 * initializers, which also hold for any key absent from JSON being read.
 */
package com.ixranix.pref;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.ixranix.util.JsonMappers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WritableUserPreferences implements UserPreferences {

  /**
   * Used only when getWritableCopy fails its round trip.
   */
  private static Logger logger = LoggerFactory.getLogger(WritableUserPreferences.class.getName());

  /* Views */
  interface PublicPref { /* public preferences */
  }

  /**
   * Excluded from JSON, so instances made by deserialize or getWritableCopy start with no
   * listeners; firePreferencesChanged notifies these.
   */
  @JsonIgnore
  private List<PreferencesListener> listeners = new ArrayList<>();

  /**
   * Each path list defaults to empty rather than null, and updatePreferences replaces it with a
   * deep copy of the source's list.
   */
  @JsonProperty("filesPaths")
  private List<ContentPath> filesPaths = new ArrayList<ContentPath>();
  @JsonProperty("comicsPaths")
  private List<ContentPath> comicsPaths = new ArrayList<ContentPath>();
  @JsonProperty("booksPaths")
  private List<ContentPath> booksPaths = new ArrayList<ContentPath>();

  /**
   * updatePreferences replaces this with a new list that holds the same User objects as the
   * source.
   */
  @JsonProperty("users")
  private List<User> users = new ArrayList<User>();

  /**
   * Tagging a field with PublicPref puts it in the view serializeAsPublicPreferences writes with;
   * the three content providers default to enabled.
   */
  @JsonView(PublicPref.class)
  @JsonProperty("isFilesProviderEnabled")
  private boolean isFilesProviderEnabled = true;

  @JsonView(PublicPref.class)
  @JsonProperty("isComicsProviderEnabled")
  private boolean isComicsProviderEnabled = true;

  @JsonView(PublicPref.class)
  @JsonProperty("isBooksProviderEnabled")
  private boolean isBooksProviderEnabled = true;

  @JsonView(PublicPref.class)
  @JsonProperty("isUserManagementEnabled")
  private boolean isUserManagementEnabled = false;

  /**
   * The library and admin ports default to 2202 and 2203 and are stored as given, without range
   * checks; only the library port carries the PublicPref tag.
   */
  @JsonView(PublicPref.class)
  @JsonProperty("libraryPortNumber")
  private int libraryPortNumber = 2202;

  @JsonProperty("adminPortNumber")
  private int adminPortNumber = 2203;

  /**
   * Dimension and pagination fields may hold any int, but their getters report at least 1.
   */
  @JsonView(PublicPref.class)
  @JsonProperty("comicWidth")
  private int comicWidth = 160;

  @JsonView(PublicPref.class)
  @JsonProperty("comicHeight")
  private int comicHeight = 230;

  @JsonView(PublicPref.class)
  @JsonProperty("comicsPaginationNumber")
  private int comicsPaginationNumber = 30;

  @JsonView(PublicPref.class)
  @JsonProperty("bookWidth")
  private int bookWidth = 160;

  @JsonView(PublicPref.class)
  @JsonProperty("bookHeight")
  private int bookHeight = 230;

  @JsonView(PublicPref.class)
  @JsonProperty("booksPaginationNumber")
  private int booksPaginationNumber = 30;

  @JsonProperty("minimizeToTray")
  private boolean minimizeToTray = false;

  @JsonProperty("minimizeOnStartup")
  private boolean minimizeOnStartup = false;

  /**
   * Stored in JSON as "autoscanPeriod"; the default 0 equals the Autoscan value labeled
   * "Disabled".
   */
  @JsonProperty("autoscanPeriod")
  private int autoScanPeriod = 0;

  @JsonProperty("isRemoteAdminEnabled")
  private boolean isRemoteAdminEnabled = false;

  @JsonView(PublicPref.class)
  @JsonProperty("theme")
  private String theme = "default";

  @JsonProperty("isShrinkingCacheEnabled")
  private boolean isShrinkingCacheEnabled = false;

  /**
   * The shrunk page size defaults to 1536 by 2500 and, unlike the comic and book sizes, is
   * returned without clamping.
   */
  @JsonProperty("shrunkPageWidth")
  private int shrunkPageWidth = 1536;

  @JsonProperty("shrunkPageHeight")
  private int shrunkPageHeight = 2500;

  @JsonProperty("shrinkingCachePath")
  private String shrinkingCachePath = "";

  /**
   * Defaults to true, unlike most flags here.
   */
  @JsonProperty("autoScanAtLaunch")
  private boolean autoScanAtLaunch = true;

  @JsonView(PublicPref.class)
  @JsonProperty("reverseProxyPrefix")
  private String reverseProxyPrefix = "";

  /**
   * The keystore path and password are ordinary fields, so serialize and getWritableCopy carry
   * them like any other value.
   */
  @JsonProperty("keystorePath")
  private String keyStorePath = "";

  @JsonProperty("keystorePassword")
  private String keyStorePassword = "";

  /**
   * The JSON name keeps an "is" prefix that the field lacks, so renaming either side breaks
   * matching with existing JSON.
   */
  @JsonView(PublicPref.class)
  @JsonProperty("isOpdsProviderEnabled")
  private boolean opdsProviderEnabled = false;

  /**
   * Stored in JSON as "folderExclusionPattern", with an empty string as the default.
   */
  @JsonProperty("folderExclusionPattern")
  private String scanExclusionPattern = "";

  /**
   * This flag and the next three have no initializer, so they default to false.
   */
  @JsonView(PublicPref.class)
  @JsonProperty("bypassSingleRootFolder")
  private boolean bypassSingleRootFolder;

  @JsonView(PublicPref.class)
  @JsonProperty("enableFolderMetadataDisplay")
  private boolean enableFolderMetadataDisplay;

  @JsonProperty("bookmarkUsingCookies")
  private boolean bookmarkUsingCookies;

  @JsonProperty("displayTitleInsteadOfFileName")
  private boolean displayTitleInsteadOfFileName;

  @JsonProperty("keepUnreachableSharedFolders")
  private boolean keepUnreachableSharedFolders = false;

  /**
   * Jackson uses this no-argument constructor when deserializing, so every field initializer runs
   * before JSON values are applied.
   */
  public WritableUserPreferences() {
  }

  @Override
  public List<ContentPath> getFilesPaths() {
    return filesPaths;
  }

  /**
   * The list setters store the given list itself; updatePreferences is the path that copies.
   */
  public void setFilesPaths(List<ContentPath> filesPaths) {
    this.filesPaths = filesPaths;
  }

  @Override
  public List<ContentPath> getComicsPaths() {
    return comicsPaths;
  }

  public void setComicsPaths(List<ContentPath> comicsPaths) {
    this.comicsPaths = comicsPaths;
  }

  @Override
  public List<ContentPath> getBooksPaths() {
    return booksPaths;
  }

  public void setBooksPaths(List<ContentPath> booksPaths) {
    this.booksPaths = booksPaths;
  }

  @Override
  public List<User> getUsers() {
    return users;
  }

  public void setUsers(List<User> users) {
    this.users = users;
  }

  @Override
  public boolean isFilesProviderEnabled() {
    return isFilesProviderEnabled;
  }

  /**
   * Setters store values without checks; clamping happens only in the comic and book size and
   * pagination getters.
   */
  public void setFilesProviderEnabled(boolean isFilesProviderEnabled) {
    this.isFilesProviderEnabled = isFilesProviderEnabled;
  }

  @Override
  public boolean isComicsProviderEnabled() {
    return isComicsProviderEnabled;
  }

  public void setComicsProviderEnabled(boolean isComicsProviderEnabled) {
    this.isComicsProviderEnabled = isComicsProviderEnabled;
  }

  @Override
  public boolean isBooksProviderEnabled() {
    return isBooksProviderEnabled;
  }

  public void setBooksProviderEnabled(boolean isBooksProviderEnabled) {
    this.isBooksProviderEnabled = isBooksProviderEnabled;
  }

  @Override
  public boolean isOpdsProviderEnabled() {
    return opdsProviderEnabled;
  }

  public void setOpdsProviderEnabled(boolean opdsProviderEnabled) {
    this.opdsProviderEnabled = opdsProviderEnabled;
  }

  @Override
  public boolean isUserManagementEnabled() {
    return isUserManagementEnabled;
  }

  public void setUserManagementEnabled(boolean isUserManagementEnabled) {
    this.isUserManagementEnabled = isUserManagementEnabled;
  }

  @Override
  public int getLibraryPortNumber() {
    return libraryPortNumber;
  }

  public void setLibraryPortNumber(int libraryPortNumber) {
    this.libraryPortNumber = libraryPortNumber;
  }

  @Override
  public int getAdminPortNumber() {
    return adminPortNumber;
  }

  public void setAdminPortNumber(int adminPortNumber) {
    this.adminPortNumber = adminPortNumber;
  }

  @Override
  public int getComicWidth() {
    // Clamps to a minimum of 1: a stored 0 or -5 is reported as 1, while 160 passes through
    // unchanged.
    return Math.max(1, comicWidth);
  }

  public void setComicWidth(int comicWidth) {
    this.comicWidth = comicWidth;
  }

  @Override
  public int getComicHeight() {
    return Math.max(1, comicHeight);
  }

  public void setComicHeight(int comicHeight) {
    this.comicHeight = comicHeight;
  }

  @Override
  public int getComicsPaginationNumber() {
    // Same floor of 1, so a stored 0 or negative count yields 1.
    return Math.max(1, comicsPaginationNumber);
  }

  public void setComicsPaginationNumber(int comicsPaginationNumber) {
    this.comicsPaginationNumber = comicsPaginationNumber;
  }

  @Override
  public int getBookWidth() {
    // The book size and pagination getters apply the same floor of 1 as the comic ones.
    return Math.max(1, bookWidth);
  }

  public void setBookWidth(int bookWidth) {
    this.bookWidth = bookWidth;
  }

  @Override
  public int getBookHeight() {
    return Math.max(1, bookHeight);
  }

  public void setBookHeight(int bookHeight) {
    this.bookHeight = bookHeight;
  }

  @Override
  public int getBooksPaginationNumber() {
    return Math.max(1, booksPaginationNumber);
  }

  public void setBooksPaginationNumber(int booksPaginationNumber) {
    this.booksPaginationNumber = booksPaginationNumber;
  }

  @Override
  public boolean doMinimizeToTray() {
    return minimizeToTray;
  }

  public void setMinimizeToTray(boolean minimizeToTray) {
    this.minimizeToTray = minimizeToTray;
  }

  @Override
  public boolean doMinimizeOnStartup() {
    return this.minimizeOnStartup;
  }

  public void setMinimizeOnStartup(boolean minimizeOnStartup) {
    this.minimizeOnStartup = minimizeOnStartup;
  }

  public void setAutoScanPeriod(int autoScanPeriod) {
    this.autoScanPeriod = autoScanPeriod;
  }

  @Override
  public int getAutoScanPeriod() {
    return autoScanPeriod;
  }

  public void setRemoteAdminEnabled(boolean isRemoteAdminEnabled) {
    this.isRemoteAdminEnabled = isRemoteAdminEnabled;
  }

  @Override
  public boolean isRemoteAdminEnabled() {
    return isRemoteAdminEnabled;
  }

  @Override
  public String getTheme() {
    return theme;
  }

  public void setTheme(String theme) {
    this.theme = theme;
  }

  @Override
  public boolean isShrinkingCacheEnabled() {
    return isShrinkingCacheEnabled;
  }

  public void setShrinkingCacheEnabled(boolean isShrinkingCacheEnabled) {
    this.isShrinkingCacheEnabled = isShrinkingCacheEnabled;
  }

  @Override
  public int getShrunkPageWidth() {
    return shrunkPageWidth;
  }

  public void setShrunkPageWidth(int shrunkPageWidth) {
    this.shrunkPageWidth = shrunkPageWidth;
  }

  @Override
  public int getShrunkPageHeight() {
    return shrunkPageHeight;
  }

  public void setShrunkPageHeight(int shrunkPageHeight) {
    this.shrunkPageHeight = shrunkPageHeight;
  }

  @Override
  public String getShrinkingCachePath() {
    return shrinkingCachePath;
  }

  public void setShrinkingCachePath(String shrinkingCachePath) {
    this.shrinkingCachePath = shrinkingCachePath;
  }

  @Override
  public String getReverseProxyPrefix() {
    return reverseProxyPrefix;
  }

  public void setReverseProxyPrefix(String reverseProxyPrefix) {
    this.reverseProxyPrefix = reverseProxyPrefix;
  }

  @Override
  public boolean isAutoScanAtLaunch() {
    return autoScanAtLaunch;
  }

  public void setAutoScanAtLaunch(boolean autoScanAtLaunch) {
    this.autoScanAtLaunch = autoScanAtLaunch;
  }

  @Override
  public String getKeyStorePath() {
    return keyStorePath;
  }

  public void setKeyStorePath(String keyStorePath) {
    this.keyStorePath = keyStorePath;
  }

  @Override
  public String getKeyStorePassword() {
    return keyStorePassword;
  }

  public void setKeyStorePassword(String keyStorePassword) {
    this.keyStorePassword = keyStorePassword;
  }

  @Override
  public String getScanExclusionPattern() {
    return scanExclusionPattern;
  }

  public void setScanExclusionPattern(String scanExclusionPattern) {
    this.scanExclusionPattern = scanExclusionPattern;
  }

  @Override
  public boolean isBypassSingleRootFolder() {
    return bypassSingleRootFolder;
  }

  public void setBypassSingleRootFolder(boolean bypassSingleRootFolder) {
    this.bypassSingleRootFolder = bypassSingleRootFolder;
  }

  @Override
  public boolean isEnableFolderMetadataDisplay() {
    return enableFolderMetadataDisplay;
  }

  public void setEnableFolderMetadataDisplay(boolean enableFolderMetadataDisplay) {
    this.enableFolderMetadataDisplay = enableFolderMetadataDisplay;
  }

  @Override
  public boolean isBookmarkUsingCookies() {
    return bookmarkUsingCookies;
  }

  public void setBookmarkUsingCookies(boolean bookmarkUsingCookies) {
    this.bookmarkUsingCookies = bookmarkUsingCookies;
  }

  @Override
  public boolean isDisplayTitleInsteadOfFileName() {
    return displayTitleInsteadOfFileName;
  }

  public void setDisplayTitleInsteadOfFileName(boolean displayTitleInsteadOfFileName) {
    this.displayTitleInsteadOfFileName = displayTitleInsteadOfFileName;
  }

  @Override
  public boolean isKeepUnreachableSharedFolders() {
    return keepUnreachableSharedFolders;
  }

  public void setKeepUnreachableSharedFolders(boolean keepUnreachableSharedFolders) {
    this.keepUnreachableSharedFolders = keepUnreachableSharedFolders;
  }

  /** Deserialize a Json string into a preferences instance. */
  public static WritableUserPreferences deserialize(String serializedPreferences) throws IOException {
    // Reads with the shared mapper; unknown keys are ignored through @JsonIgnoreProperties, and
    // missing ones keep their initializer defaults.
    return JsonMappers.getMapper().readValue(serializedPreferences, WritableUserPreferences.class);
  }

  /** Serialize a preferences object into a string. */
  public static String serialize(UserPreferences preferences) throws JsonProcessingException {
    // For a WritableUserPreferences, this writes every field except listeners under its
    // @JsonProperty name, for example autoScanPeriod as "autoscanPeriod".
    return JsonMappers.getMapper().writeValueAsString(preferences);
  }

  /**
   * Serialize only public preferences into a string.
   */
  public static String serializeAsPublicPreferences(UserPreferences preferences) throws JsonProcessingException {
    // Uses the field mapper with the PublicPref view active, the view that tagged fields such as
    // theme and libraryPortNumber are declared in.
    return JsonMappers.getFieldMapper().writerWithView(PublicPref.class).writeValueAsString(preferences);
  }

  /**
   * Get a writable copy of the user preferences, or null if the copy could not be generated.
   */
  public WritableUserPreferences getWritableCopy() {
    // Stays null if either step throws; JsonProcessingException from serialize is an IOException,
    // so both failures land in the same catch.
    WritableUserPreferences prefCopy = null;
    try {
      // The round trip through JSON yields fresh lists and path objects and an empty listener
      // list, because listeners is ignored.
      prefCopy = WritableUserPreferences.deserialize(WritableUserPreferences.serialize(this));
    } catch (IOException e) {
      logger.error("Could not generate copy of user preferences", e);
    }
    return prefCopy;
  }

  /**
   * Update a preferences object with the content of another.
   *
   * @param source new content
   */
  public void updatePreferences(UserPreferences source) {
    // The path lists are rebuilt so that later edits to the source's lists or paths do not reach
    // this instance.
    filesPaths = deepCopy(source.getFilesPaths());
    comicsPaths = deepCopy(source.getComicsPaths());
    booksPaths = deepCopy(source.getBooksPaths());
    // Only the list is new; its User elements are shared with the source.
    users = new ArrayList<User>(source.getUsers());
    isFilesProviderEnabled = source.isFilesProviderEnabled();
    isComicsProviderEnabled = source.isComicsProviderEnabled();
    isBooksProviderEnabled = source.isBooksProviderEnabled();
    isUserManagementEnabled = source.isUserManagementEnabled();
    isRemoteAdminEnabled = source.isRemoteAdminEnabled();
    libraryPortNumber = source.getLibraryPortNumber();
    adminPortNumber = source.getAdminPortNumber();
    // Values are read through the source's getters, so clamped ones are stored clamped: a source
    // holding comicWidth 0 leaves 1 here.
    comicWidth = source.getComicWidth();
    comicHeight = source.getComicHeight();
    comicsPaginationNumber = source.getComicsPaginationNumber();
    bookWidth = source.getBookWidth();
    bookHeight = source.getBookHeight();
    booksPaginationNumber = source.getBooksPaginationNumber();
    minimizeToTray = source.doMinimizeToTray();
    minimizeOnStartup = source.doMinimizeOnStartup();
    autoScanPeriod = source.getAutoScanPeriod();
    theme = source.getTheme();
    isShrinkingCacheEnabled = source.isShrinkingCacheEnabled();
    shrunkPageWidth = source.getShrunkPageWidth();
    shrunkPageHeight = source.getShrunkPageHeight();
    shrinkingCachePath = source.getShrinkingCachePath();
    autoScanAtLaunch = source.isAutoScanAtLaunch();
    reverseProxyPrefix = source.getReverseProxyPrefix();
    keyStorePath = source.getKeyStorePath();
    keyStorePassword = source.getKeyStorePassword();
    opdsProviderEnabled = source.isOpdsProviderEnabled();
    scanExclusionPattern = source.getScanExclusionPattern();
    bypassSingleRootFolder = source.isBypassSingleRootFolder();
    enableFolderMetadataDisplay = source.isEnableFolderMetadataDisplay();
    bookmarkUsingCookies = source.isBookmarkUsingCookies();
    displayTitleInsteadOfFileName = source.isDisplayTitleInsteadOfFileName();
    keepUnreachableSharedFolders = source.isKeepUnreachableSharedFolders();

    // Runs after every field is assigned, so listeners see the complete new state.
    firePreferencesChanged();
  }

  /**
   * Calls listeners on the caller's thread in registration order; an exception from one stops the
   * rest.
   */
  private void firePreferencesChanged() {
    for (PreferencesListener listener : listeners) {
      listener.onPreferencesChanged();
    }
  }

  /**
   * Deep clones provided content paths.
   *
   * @param contentPaths Paths to be cloned
   * @return a deep cloned list of provided paths
   */
  private List<ContentPath> deepCopy(List<ContentPath> contentPaths) {
    // Copies each path and its user list; a path whose user list is null makes new ArrayList throw
    // NullPointerException.
    List<ContentPath> copy = new ArrayList<ContentPath>();
    for (ContentPath path : contentPaths) {
      copy.add(new ContentPath(path.getPathString(), new ArrayList<>(path.getAuthorizedUsers())));
    }
    return copy;
  }

  @Override
  public void addListener(PreferencesListener listener) {
    // There is no duplicate check, so a listener added twice is notified twice per update.
    listeners.add(listener);
  }

  @Override
  public Object getProperty(String prefName) {
    // Maps substitution names to the clamped sizes, so "COMIC_W" gives Integer 160 by default; any
    // other name, including null, returns null.
    Object value = null;
    if ("COMIC_W".equals(prefName)) {
      value = getComicWidth();
    } else if ("COMIC_H".equals(prefName)) {
      value = getComicHeight();
    } else if ("BOOK_W".equals(prefName)) {
      value = getBookWidth();
    } else if ("BOOK_H".equals(prefName)) {
      value = getBookHeight();
    }
    return value;
  }

  @Override
  public String[] getAllSubstituableParams() {
    // Returns a new array on each call, and its names must match those checked in getProperty.
    return new String[] {"COMIC_W", "COMIC_H", "BOOK_W", "BOOK_H"};
  }

}

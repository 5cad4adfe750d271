/*
 * Holds one shared content path and the user names allowed to see it. Jackson reads and writes it
 * through its fields, because getters and setters are hidden from detection and unknown JSON keys
 * are ignored. Equality and hashing use both the path and the ordered user list.
 */
package com.ixranix.pref;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** Content path. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentPath {

  @JsonProperty("pathString")
  private String pathString;
  /**
   * The user list is stored in JSON under "userName", not under the field name.
   */
  @JsonProperty("userName")
  private List<String> authorizedUsers;

  public ContentPath() {
    authorizedUsers = new ArrayList<String>();
  }

  /**
   * Copies the given users into a new list, so later changes to the caller's list do not reach
   * this path; a null list leaves it empty.
   */
  public ContentPath(String pathString, List<String> authorizedUsers) {
    this.authorizedUsers = new ArrayList<String>();
    this.pathString = pathString;
    if (authorizedUsers != null) {
      this.authorizedUsers.addAll(authorizedUsers);
    }
  }

  public String getPathString() {
    return pathString;
  }

  public void setPathString(String pathString) {
    this.pathString = pathString;
  }

  public List<String> getAuthorizedUsers() {
    return authorizedUsers;
  }

  /**
   * Stores the given list itself, without copying it.
   */
  public void setAutorizedUsers(List<String> autorizedUsers) {
    this.authorizedUsers = autorizedUsers;
  }

  /**
   * Joins the users with ", ", so ["a", "b"] gives "a, b"; an empty list gives "".
   */
  public String getAuthorizedUsersLabel() {
    String authorizedUsersLabel = "";
    if (authorizedUsers.size() > 0) {
      StringBuilder sb = new StringBuilder(authorizedUsers.get(0));
      for (int i = 1; i < authorizedUsers.size(); i++) {
        sb.append(", ");
        sb.append(authorizedUsers.get(i));
      }
      authorizedUsersLabel = sb.toString();
    }
    return authorizedUsersLabel;
  }

  @Override
  public String toString() {
    return "Content path: " + pathString;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    ContentPath that = (ContentPath) o;

    // Compares paths in a null-safe way; the user lists must also match in order, so ["a", "b"]
    // differs from ["b", "a"].
    if (pathString != null ? !pathString.equals(that.pathString) : that.pathString != null)
      return false;
    return authorizedUsers.equals(that.authorizedUsers);

  }

  @Override
  public int hashCode() {
    int result = pathString != null ? pathString.hashCode() : 0;
    result = 31 * result + authorizedUsers.hashCode();
    return result;
  }
}

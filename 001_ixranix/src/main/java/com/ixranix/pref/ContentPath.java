/*
 * Describes one content folder: its path, the user names allowed to see it, a category and an
 * isCalibreLibrary flag, with Jackson reading and writing the fields directly. Access checks go
 * through isUserAuthorized, and equality and hashing use only the path and the user list.
 */
package com.ixranix.pref;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson ignores getters and setters here and works on the private fields, and unknown JSON keys
 * are skipped instead of failing the parse.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentPath {
	
    @JsonProperty("pathString")
	private String pathString;
    
    /**
     * Serialized under the key "userName" even though it holds a list of names.
     */
    @JsonProperty("userName")
	private final List<String> authorizedUsers = new ArrayList<String>();
    
    @JsonProperty("category")
    private Category category = Category.others;
    
    @JsonProperty("isCalibreLibrary")
    private boolean isCalibreLibrary;
    
    /**
     * Used when Jackson creates an instance; category starts as others and the user list empty.
     */
    public ContentPath() { }
    
    public ContentPath(String pathString, List<String> authorizedUsers, boolean isCalibreLibrary) {
        this(pathString, authorizedUsers, Category.others, isCalibreLibrary);
    }
    
    public ContentPath(String pathString, List<String> authorizedUsers, Category category, boolean isCalibreLibrary) {
        this.pathString = pathString;
        this.isCalibreLibrary = isCalibreLibrary;
        // The caller's list is copied, so a null list simply leaves no authorized users and later
        // changes to the caller's list do not reach this one.
        if (authorizedUsers != null) {
            this.authorizedUsers.addAll(authorizedUsers);
        }
        this.category = category;
    }

    public String getPathString() {
        return pathString;
    }

    /**
     * Returns the live list, so changes made through it alter authorization, equality and the
     * hash.
     */
    public List<String> getAuthorizedUsers() {
        return authorizedUsers;
    }
    
    public Category getCategory() {
        return category;
    }
    
    public boolean isCalibreLibrary() {
        return isCalibreLibrary;
    }
    
    public boolean isUserAuthorized(String requestingUserName) {
        // A null name passes for every path, while a named user must appear exactly in the list,
        // so an empty list rejects every named user.
        if (requestingUserName == null)
            return true;
        
        return this.authorizedUsers.contains(requestingUserName);
    }
    
    public String getAuthorizedUsersLabel() {
        String userString = "";
        if (authorizedUsers.size() > 0) {
            // Joins the names with ", ", so [ann, bob] gives "ann, bob", and an empty list gives
            // "".
            StringBuilder userBuilder = new StringBuilder(authorizedUsers.get(0));
            for (int i = 1; i < authorizedUsers.size(); i++) {
                userBuilder.append(", ");
                userBuilder.append(authorizedUsers.get(i));
            }
            userString = userBuilder.toString();
        }
        
        return userString;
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

        // Category and isCalibreLibrary are not compared, so two paths differing only in those are
        // equal; hashCode uses the same two fields to stay consistent.
        if (pathString != null ? !pathString.equals(that.pathString) : that.pathString != null)
            return false;
        if (!authorizedUsers.equals(that.authorizedUsers))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = pathString != null ? pathString.hashCode() : 0;
        result = 31 * result + authorizedUsers.hashCode();
        return result;
    }
    
}

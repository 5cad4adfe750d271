package com.ixranix.pref;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A library user. passwordHash is the lowercase hex HMAC-SHA256 of the password (key) and the
 * server salt (message), as HmacSigner.sign(password) gives it.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

  @JsonProperty("name")
  private String name;

  @JsonProperty("passwordHash")
  private String passwordHash;

  public User() {
  }

  public User(String name, String passwordHash) {
    this.name = name;
    this.passwordHash = passwordHash;
  }

  public String getName() {
    return name;
  }

  public String getPasswordHash() {
    return passwordHash;
  }

  @Override
  public String toString() {
    return "User: " + name;
  }
}

package com.ixranix.provider.api.admin;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The salt and the server time (ms) the admin pages hash the password with, the same values as
 * the Server-Salt and Server-Time headers of the user API.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonAutoDetect(getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, fieldVisibility=JsonAutoDetect.Visibility.ANY)
class CryptoParamsResponse {
    @JsonProperty("salt")
    private String salt;

    @JsonProperty("serverTime")
    private String serverTime;

    CryptoParamsResponse(String salt, String serverTime) {
        this.salt = salt;
        this.serverTime = serverTime;
    }
}

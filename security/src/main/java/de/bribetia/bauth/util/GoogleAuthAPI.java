/*
 * Holds one shared authenticator: createGoogleKey makes a new TOTP secret to store for a player,
 * and check tells whether a given code fits that secret at the current time.
 */
package de.bribetia.bauth.util;

import com.warrenstrange.googleauth.GoogleAuthenticator;

public class GoogleAuthAPI {

    public static GoogleAuthAPI googleAuthAPI = new GoogleAuthAPI();

    private final GoogleAuthenticator googleAuthenticator = new GoogleAuthenticator();

    public String createGoogleKey() {
        return googleAuthenticator.createCredentials().getKey();
    }

    public boolean check(String key, int code) {
        return googleAuthenticator.authorize(key, code);
    }
}

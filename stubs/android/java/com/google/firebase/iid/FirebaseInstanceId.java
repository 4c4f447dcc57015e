/*
 * Stand-in for Firebase Cloud Messaging (not shipped here): this install's messaging identity.
 * The token is issued once per process, as the push service would issue one per install.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    /**
     * Fixed for the process and never null, unlike Firebase, which can give null before
     * registration.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}

/*
 * Stand-in for Firebase Cloud Messaging (not shipped here): a data message as the push service
 * hands it to the app.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}

package com.beltetec.ioliving;

import com.beltetec.ioliving.common.Log2;
import com.beltetec.ioliving.common.GatewayDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Saves each refreshed messaging token to the gateway database so that later registration sends
 * the current value.
 */
public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {
    /**
     * Called when the InstanceID token is updated; stores the new token.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log2.info("MyInstanceIDLS", "Refreshed token: " + refreshedToken);
        GatewayDatabase.getInstance(this).updateFcmRegistrationToken(refreshedToken);
    }
}

/*
 * Receives instance ID token refresh callbacks and only defers to the base class, storing nothing.
 */
package com.fenvador.mmoproject.push;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyInstanceIDService extends FirebaseInstanceIdService {	
    /**
     * Called when the InstanceID token is generated or updated.
     */
    @Override
    public void onTokenRefresh() {
		super.onTokenRefresh();
    }
}

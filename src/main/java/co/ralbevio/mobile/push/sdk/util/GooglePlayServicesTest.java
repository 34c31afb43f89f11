/*
 * Checks whether Google Play services are available. It reports success only when the status code
 * equals ConnectionResult.SUCCESS, and it puts the raw code in the message.
 */
package co.ralbevio.mobile.push.sdk.util;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import app.log.ComponentLoader;

/**
 * Loaded by name from ManifestVerifier: succeeds when Google Play services are available.
 */
public class GooglePlayServicesTest extends ComponentLoader {
    public GooglePlayServicesTest() {}

    @Override
    public InitResult initialize(Context context) {
        int result = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
        // Any other code, such as services missing or out of date, gives a failed result.
        return new InitResult(result == ConnectionResult.SUCCESS, "Google Play services (" + result + ")", null);
    }
}

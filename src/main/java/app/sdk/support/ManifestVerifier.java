/*
 * Checks at runtime that the app's manifest and classpath hold what the push SDK needs, reporting
 * problems to the Android log and never throwing to the caller. verify first probes Google Play
 * services, then on API 11 and above checks core permissions, the provider, services and receiver,
 * and finally GCM and FCM components against the configured messaging service. Each verify helper
 * takes an include flag: when true a missing entry is logged as an error, when false an entry that
 * is present is logged as unexpected. verifyCoreComponents also records in SdkPreferences whether
 * the session service is enabled.
 */
package app.sdk.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueConsumer;
import co.ralbevio.mobile.push.sdk.db.Provider;
import co.ralbevio.mobile.push.sdk.events.EventsAlarmListener;
import co.ralbevio.mobile.push.sdk.job.MceJobService;
import co.ralbevio.mobile.push.sdk.notification.NotifActionReceiver;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeIntentService;
import co.ralbevio.mobile.push.sdk.registration.RegistrationIntentService;

import app.log.ComponentLoader;
import app.log.Logger;
import app.log.ManifestUtils;
import app.mce.SdkConfiguration;
import app.session.ServiceComponent;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

public class ManifestVerifier {
    /**
     * Runs the Play services probe in its own try, so a failure there is logged and the manifest
     * checks below still run; the outer catch swallows any remaining Throwable.
     */
    public static void verify(Context context, SdkConfiguration.MessagingService messagingService) {
        try {
            try {
                // Reading the version field fails early when the Play services classes are missing
                int playServicesVersion = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                // The meta-data entry is only looked up; when it is missing the error is logged
                // and the remaining checks continue.
                if (ManifestUtils.getMetaData(context, "com.google.android.gms.version") == null) {
                    Log.e("SDKManifestVerifier", "Missing Google Play version meta data in manifest: com.google.android.gms.version");
                }

                // The test class is loaded by name through ComponentLoader; on failure the logged
                // name and the optional error both come from the returned InitResult.
                ComponentLoader.InitResult initResult = ComponentLoader.load(context, "co.ralbevio.mobile.push.sdk.util.GooglePlayServicesTest");
                if (!initResult.isSuccess()) {
                    Log.e("SDKManifestVerifier", "Google Play services are not available: " + initResult.getName());

                    if (initResult.getError() != null) {
                        Log.e("SDKManifestVerifier", "Google Play Services test error", initResult.getError());
                    }
                }

            } catch (Exception e) {
                Log.e("SDKManifestVerifier", "Google Play services classes are unavailable");
            }

            // Below API 11 every manifest check is skipped, including the session-service flag
            // update.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                verifyCoreComponents(context);
                // Equality is tested on the enum constant, so a null messagingService gives false
                // for both GCM and FCM, and any of their components that are present get reported
                // as unexpected.
                verifyGcm(context, SdkConfiguration.MessagingService.gcm.equals(messagingService));
                verifyFcm(context, SdkConfiguration.MessagingService.fcm.equals(messagingService));
            }

        } catch( Throwable e ) {

        }
    }

    /**
     * All checks here pass include as true, so only missing entries are reported, and a missing
     * entry never stops the checks that follow.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void verifyCoreComponents(Context context) {
        verifyPermission(context, "android.permission.INTERNET", true);
        verifyPermission(context, "android.permission.WAKE_LOCK", true);
        verifyPermission(context, "android.permission.RECEIVE_BOOT_COMPLETED", true);

        verifyProvider(context, Provider.class, true);

        verifyService(context, RegistrationIntentService.class, true);
        verifyService(context, EventsAlarmListener.class, true);
        verifyService(context, PhoneHomeIntentService.class, true);
        verifyService(context, AttributesQueueConsumer.class, true);
        verifyService(context, MceJobService.class, true);

        verifyReceiver(context, NotifActionReceiver.class, true);
        // The session service is not required; its manifest state is only recorded, and because
        // this key is not the sync override, putBoolean commits it for either value.
        SdkPreferences.setSessionServiceEnabled(context, ManifestUtils.isServiceEnabled(context, ServiceComponent.class));
    }

    /**
     * Four cases: missing with include logs "missing", present without include logs "unexpected",
     * and the other two log nothing.
     */
    private static void verifyPermission(Context context, String permission, boolean include) {
        if (!ManifestUtils.hasPermission(context, permission)) {
            if (include) {
                Log.e("SDKManifestVerifier", "Android Manifest Error: Missing permission in manifest: " + permission);
            }

        } else if (!include) {
            Log.e("SDKManifestVerifier", "Android Manifest Error: Unexpected permission in manifest: " + permission);
        }
    }

    private static void verifyGcm(Context context, boolean include) {
        // The C2D permission name is built from the package, so for package com.example.app the
        // check is for com.example.app.permission.C2D_MESSAGE.
        verifyPermission(context, context.getPackageName() + ".permission.C2D_MESSAGE", include);
        verifyPermission(context, "com.google.android.c2dm.permission.RECEIVE", include);

        try {
            // Class.forName throws when the GCM library is not on the classpath; the service check
            // below is then skipped, and the catch logs only when GCM is the configured service.
            Class<?> com_google_android_gms_gcm_GcmReceiver = Class.forName("com.google.android.gms.gcm.GcmReceiver");
            verifyReceiver(context, com_google_android_gms_gcm_GcmReceiver, include);

            // Looks up the listener service by the class name as given.
            Class<?> com_acoustic_mobile_push_sdk_gcm_gcmListenerService = Class.forName("a2.b");
            verifyService(context, com_acoustic_mobile_push_sdk_gcm_gcmListenerService, include);
        } catch (Exception e) {
            if (include) {
                Logger.error("SDKManifestVerifier", "GCM class are not available", e);
            }
        }
    }

    /**
     * Applies the same missing/unexpected rule as verifyPermission to the manifest's content
     * provider entry for the component class.
     */
    private static void verifyProvider(Context context, Class<?> component, boolean include) {
        if (!ManifestUtils.isProviderEnabled(context, component)) {
            if (include) {
                Log.e("SDKManifestVerifier", "Android Manifest Error: Missing content provider in manifest: " + component);
            }

        } else if (!include) {
            Log.e("SDKManifestVerifier", "Android Manifest Error: Unexpected content provider in manifest: " + component);
        }
    }

    private static void verifyReceiver(Context context, Class<?> component, boolean include) {
        if (!ManifestUtils.isReceiverEnabled(context, component)) {
            if (include) {
                Log.e("SDKManifestVerifier", "Android Manifest Error: Missing broadcast receiver in manifest: " + component);
            }

        } else if (!include) {
            Log.e("SDKManifestVerifier", "Android Manifest Error: Unexpected broadcast receiver in manifest: " + component);
        }
    }

    private static void verifyService(Context context, Class<?> component, boolean include) {
        if (!ManifestUtils.isServiceEnabled(context, component)) {
            if (include) {
                Log.e("SDKManifestVerifier", "Android Manifest Error: Missing intent service in manifest: " + component);
            }

        } else if (!include) {
            Log.e("SDKManifestVerifier", "Android Manifest Error: Unexpected intent service in manifest: " + component);
        }
    }

    /**
     * When the Firebase messaging class cannot be loaded, the service check is skipped and the
     * failure is logged only if FCM is the configured service.
     */
    private static void verifyFcm(Context context, boolean include) {
        try {
            Class<?> classFirebaseMessagingService = Class.forName("com.google.firebase.messaging.FirebaseMessagingService");
            verifyService(context, classFirebaseMessagingService, include);
        } catch (Exception e) {
            if (include) {
                Logger.error("SDKManifestVerifier", "FCM classes are not available", e);
            }
        }
    }
}

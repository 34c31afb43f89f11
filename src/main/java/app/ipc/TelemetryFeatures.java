/*
 * Declares the Play services feature "CLIENT_TELEMETRY" at version 1 and a one-element array
 * holding that same object.
 */
package app.ipc;

import com.google.android.gms.common.Feature;

public final class TelemetryFeatures {
	public static final Feature clientTelemetryFeature = new Feature("CLIENT_TELEMETRY", 1);


	public static final Feature[] clientTelemetryFeatures = {
		clientTelemetryFeature
	};
}

/*
 * Declares the Play services feature "moduleinstall" at version 7 and a one-element array holding
 * that same object.
 */
package app.ipc;

import com.google.android.gms.common.Feature;

public final class ModuleInstallFeatures {
	public static final Feature moduleInstallFeature = new Feature("moduleinstall", 7);

	public static final Feature[] moduleInstallFeatures = {
					moduleInstallFeature
	};
}

/*
 * Queries PackageManager about the app's own package: manifest meta-data, granted permissions, and
 * whether a provider, receiver or service is enabled. Each method returns null or false when
 * PackageManager is missing or the component or package is not found, and never throws
 * NameNotFoundException.
 */
package app.log;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;

public class ManifestUtils {
	/**
	 * Gets the meta data specified by the given key in the application manifest file
	 */
	public static String getMetaData(Context context, String metaDataKey) {
		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return null;
		}
		
		try {
			// GET_META_DATA is needed, otherwise info.metaData is not filled in.
			ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info != null) {
				Bundle metaData = info.metaData;
				if (metaData != null) {
					Object value = metaData.get(metaDataKey);
					if (value != null) {
						// String.valueOf turns non-text meta-data, such as numbers or booleans,
						// into its text form.
						return String.valueOf(value);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) { }
		return null;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean isProviderEnabled(Context context, Class klass) {
		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return false;
		}
		
		try {
			// The provider is looked up by class name inside this app's package, so a class from
			// another package is not found and the result is false.
			ProviderInfo info = pm.getProviderInfo(new ComponentName(context.getPackageName(), klass.getName()), PackageManager.GET_PROVIDERS);
			if (info != null) {
				return info.isEnabled();
			}
		} catch (PackageManager.NameNotFoundException e) { }
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean hasPermission(Context context, String permission) {
		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return false;
		}
		// Checks the permission against this app's package name rather than the calling process.
		return (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean isReceiverEnabled(Context context, Class klass) {
		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return false;
		}
		
		try {
			// Receivers are matched by class name within this app's package, as providers are.
			ActivityInfo info = pm.getReceiverInfo(new ComponentName(context.getPackageName(), klass.getName()), PackageManager.GET_RECEIVERS);
			if (info != null) {
				return info.isEnabled();
			}
		} catch (PackageManager.NameNotFoundException e) { }
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean isServiceEnabled(Context context, Class klass) {
		// Passes the class name to the by-name check below.
		return isServiceEnabledByName(context, klass.getName());
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean isServiceEnabledByName(Context context, String className) {
		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return false;
		}
		
		try {
			// This lookup accepts a plain class name, so a service can be checked without loading
			// its class.
			ServiceInfo info = pm.getServiceInfo(new ComponentName(context.getPackageName(), className), PackageManager.GET_SERVICES);
			if (info != null) {
				return info.isEnabled();
			}
		} catch (PackageManager.NameNotFoundException e) { }
		return false;
	}
}

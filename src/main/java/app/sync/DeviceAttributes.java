/*
 * Builds a new list of six string attributes on each call, always in this order: SDK version, this
 * app's version name, OS release, device model, manufacturer and the default locale.
 */
package app.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.mce.SdkManager;
import attribute.Attribute;
import attribute.StringAttribute;

/**
 * The device and application attributes sent with the registration.
 */
public class DeviceAttributes {
    public static List<Attribute> getDeviceAttributes(Context context) throws PackageManager.NameNotFoundException {
        // Looks up this app's own package; a NameNotFoundException is passed on to the caller, and
        // versionName is null when the package declares none.
        String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        List<Attribute> attributes = new ArrayList<Attribute>();
        attributes.add(new StringAttribute("sdkVersion", SdkManager.getVersion()));
        attributes.add(new StringAttribute("appVersion", appVersion));
        attributes.add(new StringAttribute("osVersion", Build.VERSION.RELEASE));
        attributes.add(new StringAttribute("deviceModel", Build.MODEL));
        attributes.add(new StringAttribute("manufacturer", Build.MANUFACTURER));
        attributes.add(new StringAttribute("locale", Locale.getDefault().toString()));
        return attributes;
    }
}

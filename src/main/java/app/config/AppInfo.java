package app.config;

/**
 * Name, package name and version of the host app.
 */
public interface AppInfo {
    String getName();

    String getPackageName();

    String getVersion();
}

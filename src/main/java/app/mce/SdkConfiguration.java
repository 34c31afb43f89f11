package app.mce;

import app.config.ConfigField;
import app.encryption.EncryptionProvider;
import app.keygen.KeyGenerator;
import app.log.Logger;
import app.sqlite2.SqliteOpenHelperFactory;

/**
 * Model class for SDK settings
 */
public final class SdkConfiguration {
    /**
     * Supported messaging services
     */
    public enum MessagingService {
        /**
         * Google Cloud Messaging
         */
        gcm,
        /**
         * Firebase Cloud Messaging
         */
        fcm,
        /**
         * Custom messaging service
         */
        custom
    }

    @ConfigField
    private String baseUrl = "https://sdk.service.example/3.0";
    @ConfigField
    private String appKey = null;
    @ConfigField
    private String senderId = null;
    @ConfigField
    private boolean invalidateExistingUser = false;
    @ConfigField
    private boolean autoReinitialize = true;
    @ConfigField
    private MessagingService messagingService = MessagingService.gcm;
    @ConfigField
    private boolean sessionsEnabled = true;
    @ConfigField
    private int sessionTimeout = 20;
    @ConfigField
    private int metricTimeInterval = 3;
    @ConfigField
    private boolean groupNotificationsByAttribution = false;
    @ConfigField
    private Logger.LogLevel logLevel = Logger.LogLevel.error;
    @ConfigField
    private boolean logFile = false;
    @ConfigField
    private int logIterations = 1;
    @ConfigField
    private int logIterationDurationInHours = 0;
    @ConfigField
    private int logBufferSize = 10;
    @ConfigField
    private boolean useInMemoryImageCache = true;
    @ConfigField
    private boolean useFileImageCache = true;
    @ConfigField
    private int inMemoryImageCacheCapacityInMB = 20;
    @ConfigField
    private int fileImageCacheCapacityInMB = 100;
    @ConfigField
    private long logFileSizeLimit = 60;
    @ConfigField
    private boolean locationEnabled = true;
    @ConfigField
    private String customPayload = "";
    @ConfigField
    private LocationConfiguration locationConfiguration = new LocationConfiguration();
    @ConfigField
    private DatabaseConfiguration databaseConfiguration = new DatabaseConfiguration();

    /**
     * Empty constructor.
     */
    public SdkConfiguration() {}

    /**
     * Create a new configuration object
     *
     * @param appKey application key
     * @param senderId sender id
     */
    public SdkConfiguration(String appKey, String senderId) {
        this.appKey = appKey;
        this.senderId = senderId;
    }

    /**
     * is the sdk supposed to be auto initialized after a successful registration
     *
     * @param autoReinitialize true or false
     */
    public void setAutoReinitialize(boolean autoReinitialize) {
        this.autoReinitialize = autoReinitialize;
    }

    /**
     * The SDK base url, used internally for SDK communication
     *
     * @param baseUrl base url
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * File image cache capacity
     *
     * @param fileImageCacheCapacityInMB disk cache capacity in MB
     */
    public void setFileImageCacheCapacityInMB(int fileImageCacheCapacityInMB) {
        this.fileImageCacheCapacityInMB = fileImageCacheCapacityInMB;
    }

    /**
     * Group the notification items for the same attribution in one group.
     *
     * @param groupNotificationsByAttribution should be true or false.
     */
    public void setGroupNotificationsByAttribution(boolean groupNotificationsByAttribution) {
        this.groupNotificationsByAttribution = groupNotificationsByAttribution;
    }

    /**
     * In-memory image cache capacity
     *
     * @param inMemoryImageCacheCapacityInMB in-memory cache capacity in MB
     */
    public void setInMemoryImageCacheCapacityInMB(int inMemoryImageCacheCapacityInMB) {
        this.inMemoryImageCacheCapacityInMB = inMemoryImageCacheCapacityInMB;
    }

    /**
     * Initialize the SDK on the first init call; when false, init waits for the internal init call
     *
     * @param locationEnabled true or false
     */
    public void setAutoInitialize(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    /**
     * Set the inbox control class name
     *
     * @param customPayload inbox control class name
     */
    public void setInboxControl(String customPayload) {
        this.customPayload = customPayload;
    }

    /**
     * if true, we will invalidate the existing user
     *
     * @param invalidateExistingUser true or false
     */
    public void setInvalidateExistingUser(boolean invalidateExistingUser) {
        this.invalidateExistingUser = invalidateExistingUser;
    }

    /**
     * Size of the log buffer, at least 1
     *
     * @param size size of the buffer
     */
    public void setLogBufferSize(int size) {
        // Zero or negative sizes become 1.
        this.logBufferSize = Math.max(1, size);
    }

    /**
     * Flag to enable/disable logging to file.
     *
     * @param logFile true or false
     */
    public void setLogFile(boolean logFile) {
        this.logFile = logFile;
    }

    /**
     * Set the duration of a log iteration.
     *
     * @param logIterationDurationInHours duration in hours
     */
    public void setLogIterationDurationInHours(int logIterationDurationInHours) {
        this.logIterationDurationInHours = logIterationDurationInHours;
    }

    /**
     * The number of log iterations.
     *
     * @param logIterations number of iterations
     */
    public void setLogIterations(int logIterations) {
        this.logIterations = logIterations;
    }

    /**
     * The log level for the SDK. The default value is ERROR.
     *
     * @param logLevel log level
     */
    public void setLogLevel(Logger.LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Set the maximum number of wake locks per hour. The default value is 60.
     *
     * @param logFileSizeLimit maximum per hour
     */
    public void setMaxWakeLocksPerHour(long logFileSizeLimit) {
        this.logFileSizeLimit = logFileSizeLimit;
    }

    /**
     * Set the type of messaging service
     *
     * @param messagingService gcm, fcm or custom type
     */
    public void setMessagingService(MessagingService messagingService) {
        this.messagingService = messagingService;
    }

    /**
     * Set the metric timer interval.
     *
     * @param metricTimeInterval the metric time interval in minutes.
     */
    public void setMetricTimeInterval(int metricTimeInterval) {
        this.metricTimeInterval = metricTimeInterval;
    }

    /**
     * Augmented android Session timeout in minutes
     *
     * @param sessionTimeout timeout in minutes
     */
    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * Toggle augmented android sessions tracking
     *
     * @param sessionsEnabled true or false
     */
    public void setSessionsEnabled(boolean sessionsEnabled) {
        this.sessionsEnabled = sessionsEnabled;
    }

    /**
     * Toggle file image caching
     *
     * @param useFileImageCache usage of file image cache
     */
    public void setUseFileImageCache(boolean useFileImageCache) {
        this.useFileImageCache = useFileImageCache;
    }

    /**
     * Toggle in-memory image caching
     *
     * @param useInMemoryImageCache usage of in-memory image cache
     */
    public void setUseInMemoryImageCache(boolean useInMemoryImageCache) {
        this.useInMemoryImageCache = useInMemoryImageCache;
    }

    /**
     * Get the configured application key.
     *
     * @return application key
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * Get the configured base url.
     *
     * @return base url
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Get the database configuration
     *
     * @return database configuration
     */
    public DatabaseConfiguration getDatabaseConfiguration() {
        return databaseConfiguration;
    }

    /**
     * Get the disk image cache capacity
     *
     * @return disk image cache capacity in MB
     */
    public int getFileImageCacheCapacityInMB() {
        return fileImageCacheCapacityInMB;
    }

    /**
     * Get the in-memory image cache capacity
     *
     * @return in-memory image cache capacity in MB
     */
    public int getInMemoryImageCacheCapacityInMB() {
        return inMemoryImageCacheCapacityInMB;
    }

    /**
     * Get the inbox control class name
     *
     * @return inbox control class name
     */
    public String getInboxControl() {
        return customPayload;
    }

    /**
     * Get the location configuration
     *
     * @return location configuration
     */
    public LocationConfiguration getLocationConfiguration() {
        return locationConfiguration;
    }

    /**
     * Get the log buffer size
     *
     * @return log buffer size
     */
    public int getLogBufferSize() {
        return logBufferSize;
    }

    /**
     * Get the log iteration duration in hours.
     *
     * @return number of hours.
     */
    public int getLogIterationDurationInHours() {
        return logIterationDurationInHours;
    }

    /**
     * Get the number of log iterations.
     *
     * @return number of iterations.
     */
    public int getLogIterations() {
        return logIterations;
    }

    /**
     * Get the configured log level
     *
     * @return log level
     */
    public Logger.LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Get the configured maximum number of wake locks per hour.
     *
     * @return maximum per hour.
     */
    public long getMaxWakeLocksPerHour() {
        return logFileSizeLimit;
    }

    /**
     * Get the type of messaging service
     *
     * @return messaging service
     */
    public MessagingService getMessagingService() {
        return messagingService;
    }

    /**
     * Get the metric time interval
     *
     * @return metric time interval in minutes
     */
    public int getMetricTimeInterval() {
        return metricTimeInterval;
    }

    /**
     * Get the metric time interval
     *
     * @return metric time interval in millis
     */
    public long getMetricTimeIntervalMillis() {
        // The 60L forces long arithmetic, so large minute values do not overflow int. For example,
        // 3 gives 180,000.
        return metricTimeInterval * 60L * 1000L;
    }

    /**
     * Get the configured sender id
     *
     * @return a sender id
     */
    public String getSenderId() {
        return senderId;
    }

    /**
     * Get the configured augmented android session timeout in minutes
     *
     * @return timeout in minutes
     */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    /**
     * Get the configured augmented android session timeout in milliseconds
     *
     * @return timeout in milliseconds
     */
    public long getSessionTimeoutMillis() {
        // Long arithmetic; the default of 20 minutes gives 1,200,000 ms.
        return sessionTimeout * 60L * 1000L;
    }

    /**
     * Return whether the SDK is initialized on the first init call.
     *
     * @return true or false
     */
    public boolean isAutoInitialize() {
        return locationEnabled;
    }

    /**
     * Return whether the sdk will re-initialize after a successful registration or not.
     *
     * @return true or false
     */
    public boolean isAutoReinitialize() {
        return autoReinitialize;
    }

    /**
     * Return whether notifications are grouped by attribution or not.
     *
     * @return true or false
     */
    public boolean isGroupNotificationsByAttribution() {
        return groupNotificationsByAttribution;
    }

    /**
     * Return whether the existing user is invalidated or not.
     *
     * @return true or false
     */
    public boolean isInvalidateExistingUser() {
        return invalidateExistingUser;
    }

    /**
     * Return whether the file logging is enabled or not.
     *
     * @return true or false
     */
    public boolean isLogFile() {
        return logFile;
    }

    /**
     * Return whether augmented android sessions are enabled or not
     *
     * @return true or false
     */
    public boolean isSessionsEnabled() {
        return sessionsEnabled;
    }

    /**
     * Return whether file image caching is in use or not
     *
     * @return true or false
     */
    public boolean isUseFileImageCache() {
        return useFileImageCache;
    }

    /**
     * Return whether in-memory image caching is in use or not
     *
     * @return true or false
     */
    public boolean isUseInMemoryImageCache() {
        return useInMemoryImageCache;
    }

    @Override
    public String toString() {
        // The appKey and senderId are printed in full, including when they are null.
        return "MceSdkConfiguration{" +
                "baseUrl='" + baseUrl + '\'' +
                ", appKey='" + appKey + '\'' +
                ", senderId='" + senderId + '\'' +
                ", invalidateExistingUser=" + invalidateExistingUser +
                ", autoReinitialize=" + autoReinitialize +
                ", messagingService=" + messagingService +
                ", sessionsEnabled=" + sessionsEnabled +
                ", sessionTimeout=" + sessionTimeout +
                ", metricTimeInterval=" + metricTimeInterval +
                ", groupNotificationsByAttribution=" + groupNotificationsByAttribution +
                ", logLevel=" + logLevel +
                ", logFile=" + logFile +
                ", logIterations=" + logIterations +
                ", logIterationDurationInHours=" + logIterationDurationInHours +
                ", logBufferSize=" + logBufferSize +
                ", useInMemoryImageCache=" + useInMemoryImageCache +
                ", useFileImageCache=" + useFileImageCache +
                ", inMemoryImageCacheCapacityInMB=" + inMemoryImageCacheCapacityInMB +
                ", fileImageCacheCapacityInMB=" + fileImageCacheCapacityInMB +
                ", locationConfiguration=" + locationConfiguration +
                ", databaseConfiguration=" + databaseConfiguration +
                '}';
    }

    /**
     * Database configuration
     */
    public static class DatabaseConfiguration {
        @ConfigField
        private String databaseImplClassName = SqliteOpenHelperFactory.class.getName();
        @ConfigField
        private boolean encrypted = false;
        @ConfigField
        private String encryptionProviderClassName = EncryptionProvider.class.getName();
        @ConfigField
        private String keyGeneratorClassName = KeyGenerator.class.getName();
        @ConfigField
        private int keyRotationIntervalInDays = 30;

        public DatabaseConfiguration() {}

        /**
         * Retrieve database implementation class name
         *
         * @return database implementation
         */
        public String getDatabaseImplClassName() {
            return databaseImplClassName;
        }

        /**
         * Retrieve encryption provider class name
         *
         * @return encryption provider
         */
        public String getEncryptionProviderClassName() {
            return encryptionProviderClassName;
        }

        /**
         * Retrieve key generator class name
         *
         * @return key generator
         */
        public String getKeyGeneratorClassName() {
            return keyGeneratorClassName;
        }

        public int getKeyRotationIntervalInDays() {
            return keyRotationIntervalInDays;
        }

        /**
         * Is the database encrypted.
         *
         * @return true or false
         */
        public boolean isEncrypted() {
            return encrypted;
        }

        /**
         * Set database implementation class
         *
         * @param databaseImplClassName database implementation
         */
        public void setDatabaseImplClassName(String databaseImplClassName) {
            this.databaseImplClassName = databaseImplClassName;
        }

        /**
         * Enable/disable database encryption
         *
         * @param encrypted if the database is to be encrypted
         */
        public void setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
        }

        /**
         * Set the encryption provider class
         *
         * @param encryptionProviderClassName encryption provider
         */
        public void setEncryptionProviderClassName(String encryptionProviderClassName) {
            this.encryptionProviderClassName = encryptionProviderClassName;
        }

        /**
         * Set the key generator class
         *
         * @param keyGeneratorClassName key generator
         */
        public void setKeyGeneratorClassName(String keyGeneratorClassName) {
            this.keyGeneratorClassName = keyGeneratorClassName;
        }

        public void setKeyRotationIntervalInDays(int keyRotationIntervalInDays) {
            this.keyRotationIntervalInDays = keyRotationIntervalInDays;
        }

        @Override
        public String toString() {
            return "DatabaseConfiguration{" +
                    "databaseImplClassName='" + databaseImplClassName + '\'' +
                    ", encrypted=" + encrypted +
                    ", encryptionProviderClassName='" + encryptionProviderClassName + '\'' +
                    ", keyGeneratorClassName='" + keyGeneratorClassName + '\'' +
                    ", keyRotationIntervalInDays=" + keyRotationIntervalInDays +
                    '}';
        }
    }

    /**
     * Location configuration
     */
    public static final class LocationConfiguration {
        @ConfigField
        private SyncConfiguration syncConfiguration = new SyncConfiguration();
        @ConfigField
        private IBeaconConfiguration iBeaconConfiguration = new IBeaconConfiguration();
        @ConfigField
        private RequestConfiguration requestConfiguration = new RequestConfiguration();

        public LocationConfiguration() {}

        /**
         * Get location request configuration
         *
         * @return location request configuration
         */
        public RequestConfiguration getRequestConfiguration() {
            return requestConfiguration;
        }

        /**
         * Get location sync configuration
         *
         * @return location sync configuration
         */
        public SyncConfiguration getSyncConfiguration() {
            return syncConfiguration;
        }

        /**
         * Get beacon configuration
         *
         * @return beacon configuration
         */
        public IBeaconConfiguration getIBeaconConfiguration() {
            return iBeaconConfiguration;
        }

        @Override
        public String toString() {
            // There is no separator before "syncConfiguration", so the two values run together in
            // the output.
            return "LocationConfiguration{" +
                    "requestConfiguration=" + requestConfiguration +
                    "syncConfiguration=" + syncConfiguration +
                    ", iBeaconConfiguration=" + iBeaconConfiguration +
                    '}';
        }

        /**
         * iBeacon configuration
         */
        public static final class IBeaconConfiguration {
            @ConfigField
            private String uuid = null;
            @ConfigField
            private int beaconForegroundScanDuration = 5; // 5 sec
            @ConfigField
            private int beaconForegroundScanInterval = 30; // 30 sec
            @ConfigField
            private int beaconBackgroundScanDuration = 30; // 30 sec
            @ConfigField
            private int beaconBackgroundScanInterval = 300; // 5 min

            public IBeaconConfiguration() {}

            /**
             * Get iBeacon scan duration in seconds when app is in the background
             *
             * @return scan duration in seconds
             */
            public int getBeaconBackgroundScanDuration() {
                return beaconBackgroundScanDuration;
            }

            /**
             * Get iBeacon scan interval in seconds when app is in the background
             *
             * @return scan interval in seconds
             */
            public int getBeaconBackgroundScanInterval() {
                return beaconBackgroundScanInterval;
            }

            /**
             * Get iBeacon scan duration in seconds when app is in the foreground
             *
             * @return scan duration in seconds
             */
            public int getBeaconForegroundScanDuration() {
                return beaconForegroundScanDuration;
            }

            /**
             * Get iBeacon scan interval in seconds when app is in the foreground
             *
             * @return scan interval in seconds
             */
            public int getBeaconForegroundScanInterval() {
                return beaconForegroundScanInterval;
            }

            /**
             * Get the uuid for iBeacons
             *
             * @return uuid
             */
            public String getUuid() {
                return uuid;
            }

            /**
             * Set the iBeacon scan duration in seconds when app is in the background
             *
             * @param beaconBackgroundScanDuration scan duration in seconds
             */
            public void setBeaconBackgroundScanDuration(int beaconBackgroundScanDuration) {
                // A value of 0 or below becomes 1 second.
                this.beaconBackgroundScanDuration = Math.max(1, beaconBackgroundScanDuration);
            }

            /**
             * Set iBeacon scan interval in seconds when app is in the background
             *
             * @param beaconBackgroundScanInterval scan interval in seconds
             */
            public void setBeaconBackgroundScanInterval(int beaconBackgroundScanInterval) {
                this.beaconBackgroundScanInterval = Math.max(1, beaconBackgroundScanInterval);
            }

            /**
             * Set iBeacon scan duration in seconds when app is in the foreground
             *
             * @param beaconForegroundScanDuration scan duration in seconds
             */
            public void setBeaconForegroundScanDuration(int beaconForegroundScanDuration) {
                this.beaconForegroundScanDuration = Math.max(1, beaconForegroundScanDuration);
            }

            /**
             * Set iBeacon scan interval in seconds when app is in the foreground
             *
             * @param beaconForegroundScanInterval scan interval in seconds
             */
            public void setBeaconForegroundScanInterval(int beaconForegroundScanInterval) {
                this.beaconForegroundScanInterval = Math.max(1, beaconForegroundScanInterval);
            }

            /**
             * Set the uuid for iBeacons
             *
             * @param uuid UUID
             */
            public void setUuid(String uuid) {
                this.uuid = uuid;
            }

            @Override
            public String toString() {
                return "IBeaconConfiguration{" +
                        "uuid='" + uuid + '\'' +
                        ", beaconForegroundScanDuration=" + beaconForegroundScanDuration +
                        ", beaconForegroundScanInterval=" + beaconForegroundScanInterval +
                        ", beaconBackgroundScanDuration=" + beaconBackgroundScanDuration +
                        ", beaconBackgroundScanInterval=" + beaconBackgroundScanInterval +
                        '}';
            }
        }

        /**
         * Location sync configuration
         */
        public static final class SyncConfiguration {
            @ConfigField
            private int syncInterval = 900;// 15minutes
            @ConfigField
            private int syncRadius = 100000;// 100 KM
            @ConfigField
            private int locationSearchRadius = 2000;// 2 KM
            @ConfigField
            private int locationResponsiveness = 300;// 5 min
            @ConfigField
            private int minLocationsForSearch = 1;
            @ConfigField
            private int maxLocationsForSearch = 10;

            public SyncConfiguration() {}

            /**
             * Get the location responsiveness
             *
             * @return time duration in seconds
             */
            public int getLocationResponsiveness() {
                return locationResponsiveness;
            }

            /**
             * Get the location responsiveness
             *
             * @return time duration in milliseconds
             */
            public long getLocationResponsivenessMillis() {
                // 300 seconds gives 300,000 ms.
                return locationResponsiveness * 1000L;
            }

            /**
             * Get the location search radius
             *
             * @return search radius in meters
             */
            public int getLocationSearchRadius() {
                return locationSearchRadius;
            }

            /**
             * Get the maximum number of locations for search
             *
             * @return maximum number of locations
             */
            public int getMaxLocationsForSearch() {
                return maxLocationsForSearch;
            }

            /**
             * Get the minimum number of locations for search
             *
             * @return minimum number of locations
             */
            public int getMinLocationsForSearch() {
                return minLocationsForSearch;
            }

            /**
             * Get the interval timeout for synchronization
             *
             * @return sync timeout in seconds
             */
            public int getSyncInterval() {
                return syncInterval;
            }

            /**
             * Get the interval timeout for synchronization
             *
             * @return sync timeout in milliseconds
             */
            public long getSyncIntervalMillis() {
                // The default of 900 seconds gives 900,000 ms.
                return syncInterval * 1000L;
            }

            /**
             * Get the sync radius
             *
             * @return sync radius in meters
             */
            public int getSyncRadius() {
                return syncRadius;
            }

            /**
             * Set the location responsiveness, at least 1
             *
             * @param locationResponsiveness time duration in seconds
             */
            public void setLocationResponsiveness(int locationResponsiveness) {
                this.locationResponsiveness = Math.max(1, locationResponsiveness);
            }

            /**
             * Set the location search radius, at least 1
             *
             * @param locationSearchRadius search radius in meters
             */
            public void setLocationSearchRadius(int locationSearchRadius) {
                this.locationSearchRadius = Math.max(1, locationSearchRadius);
            }

            /**
             * Set the maximum number of locations for search, at least 1
             *
             * @param maxLocationsForSearch maximum number of locations
             */
            public void setMaxLocationsForSearch(int maxLocationsForSearch) {
                // No check keeps the maximum at or above the minimum; each is clamped only to at
                // least 1.
                this.maxLocationsForSearch = Math.max(1, maxLocationsForSearch);
            }

            /**
             * Set the minimum number of locations for search, at least 1
             *
             * @param minLocationsForSearch minimum number of locations
             */
            public void setMinLocationsForSearch(int minLocationsForSearch) {
                this.minLocationsForSearch = Math.max(1, minLocationsForSearch);
            }

            /**
             * Set the interval timeout for synchronization, at least 300
             *
             * @param syncInterval sync timeout in sec.
             */
            public void setSyncInterval(int syncInterval) {
                // Values below 300 seconds are raised to 300.
                this.syncInterval = Math.max(300, syncInterval);
            }

            /**
             * Set the sync radius, at least 100
             *
             * @param syncRadius sync radius in meters
             */
            public void setSyncRadius(int syncRadius) {
                this.syncRadius = Math.max(100, syncRadius);
            }

            @Override
            public String toString() {
                return "SyncConfiguration{" +
                        "syncInterval=" + syncInterval +
                        ", syncRadius=" + syncRadius +
                        ", locationSearchRadius=" + locationSearchRadius +
                        ", locationResponsiveness=" + locationResponsiveness +
                        ", minLocationsForSearch=" + minLocationsForSearch +
                        ", maxLocationsForSearch=" + maxLocationsForSearch +
                        '}';
            }
        }

        /**
         * Location request configuration
         */
        public static final class RequestConfiguration {
            @ConfigField
            private long interval = 5_000L;// 5sec
            @ConfigField
            private long fastestInterval = 1_000L;// 1sec
            @ConfigField
            private int smallestDisplacement = 100;// 100 meters
            @ConfigField
            private int priority = -1;

            public RequestConfiguration() {}

            /**
             * Get the fastest interval
             *
             * @return fastest interval in milliseconds
             */
            public long getFastestInterval() {
                return fastestInterval;
            }

            /**
             * Get the interval
             *
             * @return interval in milliseconds
             */
            public long getInterval() {
                return interval;
            }

            /**
             * Get location request priority
             *
             * @return priority
             */
            public int getPriority() {
                return priority;
            }

            /**
             * Get the smallest displacement
             *
             * @return smallest displacement in meters
             */
            public int getSmallestDisplacement() {
                return smallestDisplacement;
            }

            /**
             * Set the fastest interval in milliseconds
             *
             * @param interval interval in milliseconds
             */
            public void setFastestInterval(long interval) {
                this.fastestInterval = interval;
            }

            /**
             * Set the interval in milliseconds
             *
             * @param interval interval in milliseconds
             */
            public void setInterval(long interval) {
                this.interval = interval;
            }

            /**
             * Set the location request priority
             *
             * @param priority request priority
             */
            public void setPriority(int priority) {
                this.priority = priority;
            }

            /**
             * Set the smallest displacement of location changes
             *
             * @param displacement displacement in meters
             */
            public void setSmallestDisplacement(int displacement) {
                this.smallestDisplacement = displacement;
            }

            @Override
            public String toString() {
                return "RequestConfiguration{" +
                        "interval=" + interval +
                        ", fastestInterval=" + fastestInterval +
                        ", smallestDisplacement=" + smallestDisplacement +
                        ", priority=" + priority +
                        '}';
            }
        }
    }
}

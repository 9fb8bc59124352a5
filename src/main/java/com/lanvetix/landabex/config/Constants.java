package com.lanvetix.landabex.config;

public class Constants {

    public static final Boolean ALLOW_TO_LOG = true;

    //Google Cloud messaging Id
    public static final String PROPERTY_APP_VERSION = "App-Version";
    public static final String GCM_REGISTERATION_ID = "registerationId";
    public static final String REGISTRATION_COMPLETE = "RegistrationComplete";
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    //Memory manage for webview after config seconds user not using webview feature.
    public static final int TEN_MINUTES = 10  * 60 * 1000; /* 10 minutes */
    /**
     * In milliseconds, like TEN_MINUTES: 60 × 1000 = 60,000, which is one minute.
     */
    public static final long COUNTDOWN_RELOAD_WEBVIEW_MILLISEC = 60 * 1000;

    public static final int MEMORY_RUNNING_LOW = 10;
    public static final int MEMORY_RUNNING_CRITICAL = 15;


    //Notification
    public static final String NOTIFICATION_HISTORY_RELATIVE_URL_STRING = "/Notification/AppUserNotificationHistories";
    public static final String NOTIFICATION_DETAIL_RELATIVE_URL_STRING = "/Notification/NotificationDetails?notificationId=";

    //tabview
    //It is offset of start page which need to load/unload. For example, it will load 3 pages at start. Note that it tab index start at 0
    public static final int TABVIEW_LOADING_PAGE_OFFSET = 2;
    //define app total tab has static sized in tabview
    public static final int TABVIEW_STATIC_PAGE_COUNT = 5;

    /**
     * Define App Feature under the tabs menu for recognize which one need to release memory when app change to background
     */
    public enum APP_FEATURE {
        Home,
        WebView,
        PowerBy,
        CustomForm,
        PDFDocument,
        Event,
        Shop,
        Location;
    }

    /**
     * Every constant here also appears under the same name in APP_FEATURE.
     */
    public enum FeatureDonotReleaseMemory {
        CustomForm,
        PDFDocument,
        Event;
    }
}

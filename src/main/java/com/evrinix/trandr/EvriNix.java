/*
 * The Android Application object: onCreate builds the core services and stores itself in a static
 * field, so the static getters reach them from anywhere without a Context. Message, archive,
 * notification, billing and location managers are built on first request inside synchronized
 * getters, so each is made at most once. An inner lifecycle tracker keeps the open activities, the
 * last resumed one and a count of started ones, which exit, getTopActivity and isAppInBackend
 * read. Every static getter goes through instance, so none may run before onCreate.
 */
package com.evrinix.trandr;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;

import com.evrinix.trandr.billing.BillingClientHelper;
import com.evrinix.trandr.database.DatabaseService;
import com.evrinix.trandr.location.LocalLocationManager;
import com.evrinix.trandr.message.ArchiveManager;
import com.evrinix.trandr.message.MessageService;
import com.evrinix.trandr.notification.AppNotificationManager;
import com.evrinix.trandr.presentation.photo.ImageLoaderHelper;
import com.evrinix.trandr.tool.CommonUtil;
import com.evrinix.trandr.tool.SharedPreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Application. Its static getters hand out the app-wide services; the ones that start threads
 * or connections are made on first use.
 */
public class EvriNix extends Application {

    /**
     * Set in onCreate; a static getter called before that throws NullPointerException.
     */
    private static EvriNix instance;

    private SharedPreferenceUtils sharedPreferenceUtils;
    private DeviceUUIDFactory deviceUUIDFactory;
    private AuthenManager authenManager;
    private DatabaseService databaseService;
    private MessageService messageService;
    private ArchiveManager archiveManager;
    private AppNotificationManager notificationManager;
    private BillingClientHelper billingHelper;
    private LocalLocationManager locationManager;
    /**
     * Held only in memory, so a new process starts with false again.
     */
    private boolean isNewVersionChecked = false;

    /**
     * Activities created and not yet destroyed, oldest first.
     */
    private final List<Activity> activities = new ArrayList<>();
    private Activity topActivity;
    /**
     * Starts rise and stops lower it. Going from screen A to B, B starts before A stops, so the
     * count goes 1, 2, 1 and never reads 0 in between.
     */
    private int startedActivityCount = 0;

    /**
     * The bundled database is installed before anything opens it. With a saved session the chat
     * connection starts at once; otherwise it starts after sign-in.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, because the SessionManager check below reads preferences
        // through the static getters.
        instance = this;
        sharedPreferenceUtils = new SharedPreferenceUtils(this);
        deviceUUIDFactory = new DeviceUUIDFactory();
        authenManager = new AuthenManager(this);
        databaseService = new DatabaseService(this);
        databaseService.installDatabase();
        ImageLoaderHelper.init(this);
        UserInfoHolder.getInstance().initBlockedList();
        registerActivityLifecycleCallbacks(new ActivityTracker());

        // getMessageService builds the service here on first use; without a saved token, onCreate
        // creates no message service.
        if (!CommonUtil.empty(SessionManager.getSessionId())) {
            getMessageService().start();
        }
    }

    public static EvriNix getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static SharedPreferenceUtils getSharedPreferenceUtils() {
        return instance.sharedPreferenceUtils;
    }

    public static DeviceUUIDFactory getDeviceUUIDFactory() {
        return instance.deviceUUIDFactory;
    }

    public static AuthenManager getAuthenManager() {
        return instance.authenManager;
    }

    public static DatabaseService getDatabaseService() {
        return instance.databaseService;
    }

    /**
     * All synchronized static getters share the class lock, so two threads cannot each build a
     * MessageService.
     */
    public static synchronized MessageService getMessageService() {
        if (instance.messageService == null) {
            instance.messageService = new MessageService(instance);
        }
        return instance.messageService;
    }

    public static synchronized ArchiveManager getMessageArchiveManager() {
        if (instance.archiveManager == null) {
            instance.archiveManager = new ArchiveManager(instance);
        }
        return instance.archiveManager;
    }

    public static synchronized AppNotificationManager getNotificationManager() {
        if (instance.notificationManager == null) {
            instance.notificationManager = new AppNotificationManager(instance);
        }
        return instance.notificationManager;
    }

    public static synchronized BillingClientHelper getBillingHelper() {
        if (instance.billingHelper == null) {
            instance.billingHelper = new BillingClientHelper(instance);
        }
        return instance.billingHelper;
    }

    public static synchronized LocalLocationManager getLocationManager() {
        if (instance.locationManager == null) {
            instance.locationManager = new LocalLocationManager(instance);
        }
        return instance.locationManager;
    }

    /**
     * The activity resumed last, or null once it is destroyed.
     */
    public static Activity getTopActivity() {
        return instance.topActivity;
    }

    /**
     * True while no activity of the app is started (visible).
     */
    public static boolean isAppInBackend() {
        return instance.startedActivityCount == 0;
    }

    public static boolean isNewVersionChecked() {
        return instance.isNewVersionChecked;
    }

    public static void setNewVersionChecked(boolean checked) {
        instance.isNewVersionChecked = checked;
    }

    /**
     * Leaves the app by finishing every open activity. The process and the chat connection go on.
     */
    public void exit() {
        // Walks a copy, so removals made by onActivityDestroyed never change the list being
        // iterated.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }

    /**
     * Closes everything and ends the process, as when a forced upgrade is refused.
     */
    public void finishOnCrash() {
        exit();
        // finish only asks each activity to close; killProcess then ends the process at once.
        Process.killProcess(Process.myPid());
    }

    private class ActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Not cleared on pause, so while the app is in the background this still names the
            // last resumed activity.
            topActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivityCount--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
            // Cleared only when the top one is destroyed; destroying an older activity keeps the
            // newer top.
            if (topActivity == activity) {
                topActivity = null;
            }
        }
    }
}

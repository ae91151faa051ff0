/*
 * Keeps process-wide SDK state in static fields: the game's Application, the current activity, a
 * count of started activities, and values the game sets such as app id, channel, language and
 * environment. init must run first. It registers lifecycle callbacks that keep the activity
 * reference and the count current, and getGameActivity and isAppRunningOnBackground read them.
 * onGameOnline records the server and player, then posts GameOnlineEvent on the default EventBus
 * for other modules.
 */
package com.ixriza.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.service.eventbus.GameOnlineEvent;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.EventBus;

/**
 * The SDK core: holds the game's Application and the values the game sets, and tracks the top
 * activity and whether the app runs in the background.
 */
public class IxriZaCore {
    /**
     * Reported in every request's User-Agent through getSdkVersion.
     */
    private static final String SDK_VERSION = "1.0.0";

    private static Application application;
    /**
     * A weak reference, so the SDK never keeps an activity from being collected; get may then
     * return null.
     */
    private static WeakReference<Activity> gameActivityRef;
    /**
     * Counts started minus stopped activities. The lifecycle callbacks that change it run on the
     * main thread.
     */
    private static int startedActivities;
    private static OneMTSDKHttpEnvironment httpEnvironment = OneMTSDKHttpEnvironment.RELEASE;
    private static boolean gameReviewing;
    private static String gameAppId;
    private static String gameChannel;
    private static String gameVersion;
    private static String gameLanguageStr;
    private static String gameServerId;
    private static String gamePlayerId;

    /**
     * Called by the game with its Application, before any activity of the game is created.
     */
    public static void init(Application app) {
        application = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Both creation and resume record the activity, so the reference follows whichever
                // activity came to the front last.
                gameActivityRef = new WeakReference<>(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                gameActivityRef = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Two activities started and then one stopped leaves 1, which is still foreground;
                // the count reaches 0 only when the last started activity stops.
                startedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * The game's player is online: billing restores unfinished orders from here.
     */
    public static void onGameOnline(String serverId, String playerId) {
        // The ids are stored before the event is posted, so a subscriber can read them through the
        // getters.
        gameServerId = serverId;
        gamePlayerId = playerId;
        EventBus.getDefault().post(new GameOnlineEvent());
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getApplicationContext() {
        // Null until init has run.
        return application == null ? null : application.getApplicationContext();
    }

    public static Activity getGameActivity() {
        return gameActivityRef == null ? null : gameActivityRef.get();
    }

    public static boolean isAppRunningOnBackground() {
        // Before any activity starts, the count is 0, so the app counts as in the background.
        return startedActivities <= 0;
    }

    public static String getAppVersion() {
        try {
            // Any failure, including a call made before init, yields an empty string.
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static OneMTSDKHttpEnvironment getHttpEnvironment() {
        return httpEnvironment;
    }

    public static void setHttpEnvironment(OneMTSDKHttpEnvironment environment) {
        httpEnvironment = environment;
    }

    public static boolean isGameReviewing() {
        return gameReviewing;
    }

    public static void setGameReviewing(boolean reviewing) {
        gameReviewing = reviewing;
    }

    public static String getGameAppId() {
        return gameAppId;
    }

    public static void setGameAppId(String appId) {
        gameAppId = appId;
    }

    public static String getGameChannel() {
        return gameChannel;
    }

    public static void setGameChannel(String channel) {
        gameChannel = channel;
    }

    public static String getGameVersion() {
        return gameVersion;
    }

    public static void setGameVersion(String version) {
        gameVersion = version;
    }

    public static String getGameLanguageStr() {
        return gameLanguageStr;
    }

    public static void setGameLanguageStr(String language) {
        gameLanguageStr = language;
    }

    public static String getGameServerId() {
        return gameServerId;
    }

    public static String getGamePlayerId() {
        return gamePlayerId;
    }
}

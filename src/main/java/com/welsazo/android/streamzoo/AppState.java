/*
 * Keeps the session in static fields that every screen reads and writes: the application context
 * and front activity, the signed-in user and access token, the push registration id and a few
 * flags. The login site, the per-site tokens, the push switch and the start screen go through
 * PreferencesCache instead, so they survive a restart. Login checks combine the token and user
 * held in memory with the stored site key, and clearSession wipes both layers. init or setActivity
 * must run before anything that needs a context. The other methods are stateless helpers for
 * validation, grid sizing, resource ids and saving bitmaps.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.Connectivity;
import com.welsazo.android.api.Dialogs;
import com.welsazo.android.common.util.FileUtils;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The app's session state: the current activity, the signed-in user and tokens, the login site
 * ("SZ", "FB", "TW" or "TU"), push registration and the start-screen choice. Tokens and choices
 * that outlive the process are kept in {@link PreferencesCache}.
 */
public final class AppState {

    public static String appVersion;

    /**
     * All state is static, so this single instance only serves the instance methods (getUserName,
     * setTwitterLinked, setServiceLinked) and sees the same values as the static calls.
     */
    private static final AppState instance = new AppState();
    /**
     * This is always the application context, because init stores c.getApplicationContext(), so it
     * outlives any activity. The activity field holds the screen passed to setActivity.
     */
    private static Context context;
    private static Activity activity;
    private static UserDesc currentUser;
    private static String accessToken;
    /**
     * This is blank until setRegistrationId runs. Until then, isDeviceRegistered relies on the
     * pushDeviceToken kept in preferences.
     */
    private static String registrationId = "";
    private static String systemLanguage;
    private static String language;
    private static boolean initialized = false;
    private static boolean networkChanged = false;
    private static boolean busy = false;

    public static AppState getInstance() {
        return instance;
    }

    public static void init(Context c) {
        // Storing the application context rather than c avoids holding an activity past its life.
        // getContext falls back to it when no activity is set.
        context = c.getApplicationContext();
    }

    public static void initSession() {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setActivity(Activity a) {
        activity = a;
        // When init was never called, the first activity sets up the context so that getContext
        // and getPackagePrefix have a fallback. Later calls leave the context unchanged.
        if (context == null) {
            init(a);
        }
    }

    public static Activity getCurrentActivity() {
        return activity;
    }

    /** The current activity, so that dialogs can be built on it; the application before any. */
    public static Context getContext() {
        return activity != null ? activity : context;
    }

    // ---- user and tokens ----

    public static boolean isLoggedIn() {
        // Both parts are required. A token without a user, or a user without a token, counts as
        // logged out, for example after setAccessToken but before setCurrentUser.
        return StringUtil.isNotBlank(accessToken) && currentUser != null;
    }

    public static UserDesc getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserDesc user) {
        currentUser = user;
    }

    public static String getUserId() {
        return currentUser == null ? null : currentUser.getUserId();
    }

    public static String getCurrentUsername() {
        return currentUser == null ? null : currentUser.getUsername();
    }

    public final String getUserName() {
        return getCurrentUsername();
    }

    public static boolean isCurrentUser(String userId) {
        // A null userId never matches, even when no one is signed in and getUserId is null too.
        return userId != null && userId.equals(getUserId());
    }

    public static boolean isCurrentUser(UserDesc user) {
        return user != null && isCurrentUser(user.getUserId());
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static String getExtSite() {
        // The site is read from preferences, so it survives a restart while the token and user in
        // memory do not. That is why the isXxxLogin checks also call isLoggedIn.
        return PreferencesCache.getPreference("extSite");
    }

    public static void setExtSite(String site) {
        // A null site removes the key rather than storing it, so getExtSite returns null after
        // clearSession.
        if (site == null) {
            PreferencesCache.removeUserPreference("extSite");
        } else {
            PreferencesCache.setPreference("extSite", site);
        }
    }

    /**
     * The token that logs in with the given site: "SZ" → szAccessToken, "FB" → fbAccessToken, ...;
     * when none is stored, the session's token (SZLoginFragment sets only that one).
     */
    public static String getSiteAccessToken(String site) {
        // For example, site "TW" gives the key "twAccessToken". Locale.US keeps the lowercasing
        // the same whatever the device locale is. A null site throws NullPointerException.
        String token = PreferencesCache.getPreference(site.toLowerCase(Locale.US) + "AccessToken");
        return token != null ? token : accessToken;
    }

    public static String getFacebookAccessToken() {
        return getSiteAccessToken("FB");
    }

    public static void setFacebookAccessToken(String token) {
        PreferencesCache.setPreference("fbAccessToken", token);
    }

    public static boolean isNativeAccount() {
        // Unlike the isXxxLogin checks below, this does not require isLoggedIn, so a stored "SZ"
        // answers true even when no token is in memory.
        return "SZ".equals(getExtSite());
    }

    public static boolean isFacebookLogin() {
        return isLoggedIn() && "FB".equals(getExtSite());
    }

    public static boolean isTwitterLogin() {
        return isLoggedIn() && "TW".equals(getExtSite());
    }

    public static boolean isTumblrLogin() {
        return isLoggedIn() && "TU".equals(getExtSite());
    }

    public static boolean isFacebookLinked() {
        return currentUser != null && currentUser.isLinkedToFacebook();
    }

    public static boolean isTwitterLinked() {
        return currentUser != null && currentUser.isLinkedToTwitter();
    }

    public static boolean isTumblrLinked() {
        return currentUser != null && currentUser.isLinkedToTumblr();
    }

    public final void setTwitterLinked(boolean linked) {
        setServiceLinked("TW", linked);
    }

    public final void setServiceLinked(String site, boolean linked) {
        // With no user there is nothing to change. A site key other than FB, TW or TU falls
        // through the chain unchanged.
        if (currentUser == null) {
            return;
        }
        if ("FB".equals(site)) {
            currentUser.setLinkedToFacebook(linked);
        } else if ("TW".equals(site)) {
            currentUser.setLinkedToTwitter(linked);
        } else if ("TU".equals(site)) {
            currentUser.setLinkedToTumblr(linked);
        }
    }

    /** Whether the Leaderboard screen is the one in front. */
    public static boolean isLeaderboardMode() {
        return activity instanceof Leaderboard;
    }

    /** Welcome previews the user's friends, rather than the leaderboard, once a friend network is linked. */
    public static boolean isPreviewMode() {
        // Only Facebook and Twitter links count here; a Tumblr link alone does not.
        return isFacebookLinked() || isTwitterLinked();
    }

    public static void clearSession() {
        // Memory is cleared first, then the stored site and every per-site token. After this,
        // getSiteAccessToken finds no stored token and falls back to the now-null session token.
        accessToken = null;
        currentUser = null;
        setExtSite(null);
        // These four prefixes match the keys that getSiteAccessToken builds from the lowercased
        // site codes.
        for (String site : new String[] { "sz", "fb", "tw", "tu" }) {
            PreferencesCache.removeUserPreference(site + "AccessToken");
        }
    }

    // ---- push ----

    public static boolean isPushEnabled() {
        // The switch is stored as the text "true" or "false", and a missing key reads as disabled.
        return "true".equals(PreferencesCache.getPreference("pushEnabled"));
    }

    public static void setPushEnabled(boolean enabled) {
        PreferencesCache.setPreference("pushEnabled", String.valueOf(enabled));
    }

    public static boolean areNotificationsEnabled() {
        // Both the user's switch and a registration, either in memory or stored, are required.
        return isPushEnabled() && isDeviceRegistered();
    }

    public static boolean canToggleNotifications() {
        return isLoggedIn();
    }

    public static String getPushDeviceToken() {
        return PreferencesCache.getPreference("pushDeviceToken");
    }

    public static void setRegistrationId(String id) {
        registrationId = id;
    }

    public static boolean needsDeviceRegistration() {
        return isPushEnabled();
    }

    public static boolean isDeviceRegistered() {
        // Either source is enough: the id held in memory from setRegistrationId, or the token kept
        // in preferences.
        return StringUtil.isNotBlank(registrationId) || StringUtil.isNotBlank(getPushDeviceToken());
    }

    /** Asks the push service to register this device; the answer comes to PushNotificationReceiver. */
    public static void registerDevice(Context c) {
        // This sends the C2DM register intent to the Google services package. The "app" extra is a
        // PendingIntent that identifies this app to that service, and the "sender" value comes
        // from AppConfig.
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(c, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", AppConfig.getString("C2DMSender"));
        c.startService(intent);
    }

    public static void enableNotifications(Context c) {
        setPushEnabled(true);
        registerDevice(c);
    }

    public static void disableNotifications(Context c) {
        setPushEnabled(false);
        // The preference is cleared before the request goes out, so areNotificationsEnabled turns
        // false at once, whatever the service later answers.
        Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(c, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        c.startService(intent);
    }

    // ---- device, locale, network ----

    public static void setNetworkChanged(boolean changed) {
        networkChanged = changed;
    }

    public static boolean isNetworkChanged() {
        return networkChanged;
    }

    public static boolean isNetworkAvailable() {
        // Connectivity is checked against the front activity or, when there is none, the
        // application context.
        return Connectivity.isOnline(getContext());
    }

    public static void setBusy(boolean b) {
        busy = b;
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLocale() {
        return Locale.getDefault().toString();
    }

    public static void setSystemLanguage(String language) {
        systemLanguage = language;
    }

    /** The language chosen over the system's; null (none is chosen in this version) follows the system. */
    public static String getLanguage() {
        return language;
    }

    public static String getAppId(String packageName) {
        return AppConfig.getString("appId");
    }

    /** Prefix of the extra names that screens hand each other: the package name. */
    public static String getPackagePrefix() {
        // This prefers the application context. It needs init or setActivity first; if both fields
        // are null it throws NullPointerException.
        return (context != null ? context : activity).getPackageName();
    }

    public static boolean canShowMap(Context c) {
        return StringUtil.isNotBlank(AppConfig.getString("GoogleMapsApiKey"));
    }

    public static boolean isGooglePlusAvailable(Context c) {
        try {
            c.getPackageManager().getPackageInfo("com.google.android.apps.plus", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void showUpgradeRequired() {
        // The dialog is built on getContext, so it appears over the front activity when one is
        // set.
        Dialogs.createDialog(getContext(), android.R.drawable.ic_dialog_alert,
                getContext().getString(R.string.error_upgrade_required), null).show();
    }

    // ---- start screen ----

    public static void setStartScreen(String screen) {
        PreferencesCache.storePreference("startScreen", screen, true);
    }

    private static String getStartScreen() {
        String screen = PreferencesCache.lookupPreference("startScreen", true);
        // A missing choice counts as "home", so on first run isDashboardStart is true and the
        // other two start checks are false.
        return screen == null ? "home" : screen;
    }

    public static boolean isPopularWallStart() {
        return "popularWall".equals(getStartScreen());
    }

    public static boolean isDashboardStart() {
        return "home".equals(getStartScreen());
    }

    public static boolean isFeedStart() {
        return "feed".equals(getStartScreen());
    }

    // ---- text and layout ----

    public static String formatString(Context c, int resId, Object... args) {
        return c.getString(resId, args);
    }

    public static boolean hasText(String s) {
        return StringUtil.isNotBlank(s);
    }

    public static boolean isValidUsername(String name) {
        // The whole string must be 3 to 20 ASCII letters, digits or underscores. For example,
        // "zoo_keeper1" passes, while "ab" (too short) and "a-b" (hyphen) fail.
        return name != null && name.matches("[A-Za-z0-9_]{3,20}");
    }

    public static boolean isValidPassword(String password) {
        // Only the length is checked: at least six characters, with any content.
        return password != null && password.length() >= 6;
    }

    public static boolean isValidDescription(String description) {
        // Null counts as valid, so a missing description is accepted. The maximum length comes
        // from AppConfig.
        return description == null || description.length() <= AppConfig.getMaxDescriptionLength();
    }

    public static boolean isValidGroupName(String name) {
        // A blank name fails, and the 50-character limit is inclusive.
        return StringUtil.isNotBlank(name) && name.length() <= 50;
    }

    /** Grid columns: 3, or 5 on screens wider than 800 px. */
    public static int getColumns(Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        // Width is in raw pixels, not dp, and it changes with rotation. For example, a
        // 720-pixel-wide screen gets 3 columns and a 1080-pixel one gets 5.
        return metrics.widthPixels > 800 ? 5 : 3;
    }

    /** Items a grid page holds: six rows of columns. */
    public static int getPageSize(Context c) {
        // This gives 18 items at 3 columns or 30 at 5, so every page fills whole rows.
        return getColumns(c) * 6;
    }

    /** Action ids of the "@user" and "#stream" entries that long-press lists append. */
    public static int getUserArrayId(int i) {
        // Valid i runs from 0 to 9; any other value throws ArrayIndexOutOfBoundsException. The
        // array is built anew on each call.
        return new int[] { R.string.userArray0, R.string.userArray1, R.string.userArray2, R.string.userArray3, R.string.userArray4,
            R.string.userArray5, R.string.userArray6, R.string.userArray7, R.string.userArray8, R.string.userArray9 }[i];
    }

    /**
     * This uses the same 0 to 9 range and lookup as getUserArrayId, but for the stream entries.
     */
    public static int getStreamArrayId(int i) {
        return new int[] { R.string.streamArray0, R.string.streamArray1, R.string.streamArray2, R.string.streamArray3, R.string.streamArray4,
            R.string.streamArray5, R.string.streamArray6, R.string.streamArray7, R.string.streamArray8, R.string.streamArray9 }[i];
    }

    /** Writes the bitmap as a JPEG temp file and returns its path, or null when it can't. */
    public static String saveToFile(Context c, Bitmap bitmap) {
        // The finally block closes the stream on every path, including the early null return and
        // caught exceptions. The 90 is on JPEG's 0 to 100 quality scale.
        File file = FileUtils.createTempFile(c, "jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        } finally {
            FileUtils.closeQuietly(out);
        }
    }
}

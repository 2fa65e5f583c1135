package com.welsazo.android.core;

import com.welsazo.android.api.AppConfig;

/**
 * Named settings of the app, each read from its AppConfig key (the properties assets,
 * overridden by the server's propertyOverrides).
 */
public final class AppSettings {

    /** The image loader's setting: keep decoded images in memory too. */
    public static boolean getImageLoaderConfig() {
        return AppConfig.getBoolean("imageMemoryCacheEnabled");
    }

    public static boolean isCrashReportingEnabled() {
        return AppConfig.getBoolean("crashReportingEnabled");
    }

    public static int getPageSize() {
        return AppConfig.getIntOr("pageSize", 24);
    }

    /** The largest side, in pixels, of an image picked or cropped for upload. */
    public static int getMaxImageSize() {
        return AppConfig.getIntOr("maxImageSize", 1024);
    }

    /** The Facebook application id (the same "appId" key the Facebook login reads). */
    public static String getFacebookAppId() {
        return AppConfig.getString("appId");
    }

    public static boolean isGooglePlusEnabled() {
        return AppConfig.getBoolean("googlePlusEnabled");
    }

    public static String getGooglePlusPackage() {
        return AppConfig.getString("googlePlusPackage");
    }

    public static boolean isPinterestEnabled() {
        return AppConfig.getBoolean("pinterestEnabled");
    }

    /** How many saved search suggestions are offered. */
    public static int getSuggestionLimit() {
        return AppConfig.getIntOr("suggestionLimit", 10);
    }

    /** How many search results are kept in the local search cache. */
    public static int getSearchCacheLimit() {
        return AppConfig.getIntOr("searchCacheLimit", 20);
    }

    private static final AppSettings current = new AppSettings();

    /** The settings the collage catalogue is filled from. */
    public static AppSettings getCurrent() {
        return current;
    }

    // The collage catalogue: JSON arrays of filters, frames, colour tiles (borders), texture tiles,
    // overlays and layouts; the packs add to the base settings.
    public static String getFilterSetting() {
        return AppConfig.getString("collageFilterInfoArray");
    }

    public static String getFrameSetting() {
        return AppConfig.getString("collageFrameInfoArray");
    }

    public static String getBorderSetting() {
        return AppConfig.getString("collageColorTileInfoArray");
    }

    public static String getTextureSetting() {
        return AppConfig.getString("collageTextureTileInfoArray");
    }

    public static String getOverlaySetting() {
        return AppConfig.getString("collageOverlayInfoArray");
    }

    public static String getCollageSetting() {
        return AppConfig.getString("collageLayoutInfoArray");
    }

    public static String getFilterPacks() {
        return AppConfig.getString("collageFilterPacks");
    }

    public static String getFramePacks() {
        return AppConfig.getString("collageFramePacks");
    }

    public static String getTexturePacks() {
        return AppConfig.getString("collageTexturePacks");
    }

    public static String getOverlayPacks() {
        return AppConfig.getString("collageOverlayPacks");
    }

    public static String getCollagePacks() {
        return AppConfig.getString("collageLayoutPacks");
    }
}

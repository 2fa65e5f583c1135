/*
 * Sets up process-wide state when the application starts: crash reporting, app state and version,
 * the logger tag, the interface language, a default handler for uncaught exceptions, the image
 * loader and the catalog of filters, frames, borders, textures, overlays and collages. Last, it
 * passes two values from GroupApi to the Pinterest library class a_2.
 */
package com.welsazo.android.streamzoo;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.welsazo.android.common.util.AppMonitor;
import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.core.AppSettings;
import com.welsazo.filters.CollageCatalog;
import com.pinterest.pinit.a_2;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;

@org.acra.annotation.ReportsCrashes(
                customReportContent = { 
                		ReportField.REPORT_ID, 
                		ReportField.APP_VERSION_CODE, 
                		ReportField.ANDROID_VERSION,
                		ReportField.PHONE_MODEL,
                		ReportField.BRAND,
                		ReportField.STACK_TRACE
                		}, 
                formKey="",
                mode = ReportingInteractionMode.SILENT
        )
public class VLSApplication extends Application {

    @Override
    public void onCreate() {
    	
    	ACRA.init(this);
        super.onCreate();
        
        // The version is assigned before AppState.init runs.
        AppState.appVersion = getAppVersion();
        AppState.init(this);        
        String appId = AppState.getAppId(getPackageName());        
        String appName = getString(R.string.app_name);        
        // With appId "abc" and app name "Zoo" the tag is "abc-Zoo"; with a blank appId it is just
        // "Zoo".
        Logger.setTag(StringUtil.isNotBlank(appId) ? appId + "-" + appName : appName);
        
        AppSetup.init(this);        
        // The device language is recorded before setLocale below overrides the configuration with
        // the stored language.
        AppState.setSystemLanguage(getResources().getConfiguration().locale.getLanguage());
        
        String lang = AppState.getLanguage(); 
        if (lang != null) {
        	setLocale(lang, getResources());
        }
        
    	// Replaces the process-wide default handler. Reporting through ACRA happens only when
    	// crash reporting is enabled in settings; in every case the error is logged and the
    	// process exits with status 0.
    	Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
    		
    		@Override
    		public void uncaughtException(Thread thread, Throwable ex) {
    			
    			if (AppSettings.isCrashReportingEnabled()) {
		    	    ACRA.getErrorReporter().setReportSender(new CrashReportSender());
		    	    ACRA.getErrorReporter().handleException(ex);
		    		try {
		                Thread.sleep(1000); // Give the report sender time to work.
		            } 
		            catch (InterruptedException ie) {
		            	// Ignore
		            }
    			}
    	    	Logger.logError("Uncaught exception: " + ex.toString());
    	    	Logger.logError("Stack trace: " + Log.getStackTraceString(ex));
    	    	Logger.logError("Trying run finalization");
    	    	System.runFinalization();        	    	
	    	    System.exit(0);
    	    }
    	});     	

    	AppMonitor.start(this);
    	
        ImageLoader.configure(AppSettings.getImageLoaderConfig());
        
        CollageCatalog.reset();
        
        // Each category except borders is given its setting first and then its packs; borders get
        // only their setting.
        CollageCatalog.setFilters(AppSettings.getFilterSetting());
        CollageCatalog.setFrames(AppSettings.getFrameSetting());
        CollageCatalog.setBorders(AppSettings.getBorderSetting());
        CollageCatalog.setTextures(AppSettings.getTextureSetting());
        CollageCatalog.setOverlays(AppSettings.getOverlaySetting());
        CollageCatalog.setCollages(AppSettings.getCollageSetting());
        
        CollageCatalog.setFilters(AppSettings.getFilterPacks());
        CollageCatalog.setFrames(AppSettings.getFramePacks());
        CollageCatalog.setTextures(AppSettings.getTexturePacks());
        CollageCatalog.setOverlays(AppSettings.getOverlayPacks());
        CollageCatalog.setCollages(AppSettings.getCollagePacks());
        
        a_2.d(GroupApi.getPinterestPartnerId());
        
        a_2.a(GroupApi.getPinterestDebugMode());
    }
    
    private String getAppVersion() {
    	// Stays "?" if the package manager cannot find this package.
    	String version = "?";
    	
    	try {
    		PackageInfo pkgInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0 );
    		version = pkgInfo.versionName;
    	}
    	catch (PackageManager.NameNotFoundException e) {
    	}
    	
    	return version;
    }
    
    // Changes both the JVM's default Locale and the configuration of the given Resources; a null
    // language leaves both unchanged. For example, "de" makes a German locale with no country.
    public static void setLocale(String lang, Resources resources) {

    	if (null == lang) {
    		return;
    	}
    	
    	Configuration config = resources.getConfiguration();
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }    
    
}

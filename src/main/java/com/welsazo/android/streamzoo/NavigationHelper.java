/*
 * Gives each screen one helper that runs app start-up when AppState reports it uninitialized,
 * drives the shared header (title, logo, progress bar and buttons) and launches the other screens.
 * Camera, gallery and video picks start activities for result on request codes 1 to 4. The host
 * activity must pass its results to handleActivityResult, which also routes login and account-link
 * results on codes 5 to 8. processMediaResult turns a picked or captured item into a path, MIME
 * type and location, then opens the crop or add-item screen with package-prefixed extras. Capture
 * state, the progress dialog and the location session are static, so every helper instance shares
 * them.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.Dialogs;
import com.welsazo.android.api.Logger;
import com.welsazo.android.common.util.DateUtil;
import com.welsazo.android.common.util.FileUtils;
import com.welsazo.android.common.util.ImageUtil;
import com.welsazo.android.common.util.PropertiesConfig;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.filters.ConverterRegistry;
import com.welsazo.android.filters.ApplyCrop;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Listens to the header's home, camera and search buttons once bindHeaderButtons has registered
 * it.
 */
public class NavigationHelper implements View.OnClickListener {
	
	/**
	 * Screen this helper acts for; every view lookup, string, intent and activity result goes
	 * through it.
	 */
	protected Activity activity;
	protected boolean loadingEnabled = true;
	/**
	 * When false, buildOptionsMenu hides the refresh item.
	 */
	private boolean refreshEnabled = true;
	/**
	 * Gate for startSession and closeSession: enableSession sets it and closeSession clears it, so
	 * a closed session restarts only after enableSession runs again.
	 */
	private boolean sessionEnabled = false;
	private boolean navigationEnabled = true;
	private boolean backEnabled = true;
	/**
	 * Set when the helper is built; the two-argument constructor sets it again after any start-up
	 * work, so there it marks when start-up finished.
	 */
	private long creationTime = (new Date()).getTime();
	/** The group that a capture started from this screen is added to, or null. */
	protected GroupDesc uploadGroup = null;
	
	/**
	 * Origin of the latest photo request, passed on as the mediaOrigin extra: 1 for camera, 2 for
	 * gallery; pickVideo leaves it unchanged.
	 */
	private static int mediaOrigin = 0;
	/**
	 * Content URI inserted before the camera starts; the camera writes to it, and
	 * processMediaResult reads it back for request code 3.
	 */
	private static Uri capturedImageUri = null;
	private static long captureStartTime = 0;
	/**
	 * Target file of the in-app video recorder, read back when request code 4 returns.
	 */
	private static File videoFile = null;
	/**
	 * Holds only the most recently shown dialog, which is the one dismissProgress closes.
	 */
	private static ProgressDialog progressDialog = null;
	/**
	 * Location source shared by all screens; null until startSession first runs with the gate set,
	 * and until then the coordinate getters return 0.0.
	 */
	private static LocationHelper session = null;	
	
	public NavigationHelper(Activity activity) {
		this.activity = activity;
		this.initApp();
	}
	
	/**
	 * With fullInit false, start-up is skipped and only the activity and creation time are set.
	 */
	public NavigationHelper(Activity activity, boolean fullInit) {
		this.activity = activity;
		if (fullInit) {
			this.initApp();
		}
		creationTime = (new Date()).getTime();
	}
	
	private void initApp() {
		
		// Everything below runs only on a helper created while AppState reports uninitialized, so
		// it is process-wide start-up rather than per-screen work.
		if (!AppState.isInitialized()) {
    		AppState.initSession();
    		
            AppState.appVersion = getAppVersion();
    		
    		// The logger tag and preference cache are set before anything below logs or reads
    		// preferences.
    		Logger.setTag(activity.getString(R.string.app_name));
            PreferencesCache.initCache();
            
            // Process-wide handler: on any uncaught throwable it logs the message and stack trace,
            // runs pending finalizers and ends the process with status 0.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
			{
						        @Override
						        public final void uncaughtException(Thread t, Throwable e)
						        {
						            Logger.logError("Uncaught exception: " + e.toString());
						            Logger.logError("Stack trace: " + Log.getStackTraceString(e));
						            Logger.logError("Trying run finalization");
						            System.runFinalization();
						            System.exit(0);
						        }
			});
	        // Sets the location gate for this helper only; no session is started here.
	        this.enableSession();
			PropertiesConfig.load(activity);	        
	        // Converter lists load on a separate thread, so start-up goes on without waiting; each
	        // reads its list from an AppConfig key after PropertiesConfig.load has run.
	        new Thread(new Runnable() {@Override public final void run() {
				ConverterRegistry.loadFilters(AppConfig.getString("imageFilterInfoArray"));
				ConverterRegistry.loadBorders(AppConfig.getString("imageBorderInfoArray"));
				ConverterRegistry.loadTiltShifts(AppConfig.getString("imageTiltShiftInfoArray"));
				ConverterRegistry.loadEffects(AppConfig.getString("imageEffectInfoArray"));
				ConverterRegistry.loadTools(AppConfig.getString("imageToolInfoArray"));
	        }}).start();
	        // logAppLaunch runs only when loginUser(null) returns false.
	        if (!ServerApi.loginUser(null)) {
	        	ServerApi.logAppLaunch();
	        }
	        // The upload service is started only for a logged-in user.
	        if (AppState.isLoggedIn()) {
	        	Intent intent = new Intent(activity, FileUploadService.class);
	        	AppState.getContext().startService(intent);
	        }
	        // rateus counter: a stored 0 marks the first launch and records the install time, then
	        // the count rises by one, so after three start-ups it reads 3.
	        long numLaunches = PreferencesCache.getLongPreference("rateusNumLaunches");
	        if (numLaunches == 0) {
	        	PreferencesCache.setAppPreference("rateusInstallDate", Calendar.getInstance().getTimeInMillis());
	        }
	        PreferencesCache.setAppPreference("rateusNumLaunches", (numLaunches + 1));
		}
	}
	
	/**
	 * Returns the versionName from the package manager, or "?" when the package lookup fails.
	 */
	private String getAppVersion() {
		String version = "?";
        try {
        	PackageInfo pInfo;
			pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		return version;
	}
	
	/**
	 * Looks in the activity first and then, for an embedded child activity, in its parent, since
	 * the shared header views may sit in the parent's layout.
	 */
	private View findViewInActivity(int id) {
		View view = activity.findViewById(id);
		if (view == null && activity.isChild()) {
			view = activity.getParent().findViewById(id);
		}
		return view;
	}	
	
	/**
	 * A resId of 0 or less shows nothing; each call replaces the static reference that
	 * dismissProgress uses.
	 */
	public final void showProgress(int resId) {
		if (resId > 0) {
			String s = activity.getString(resId);
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(s);
			progressDialog.show();
		}
	}
	
	/**
	 * Static, so it can be called without a helper; does nothing when no dialog was shown or it is
	 * already closed.
	 */
	public static void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * The bar is found on the calling thread, but its visibility change is posted to the UI
	 * thread, so this may be called from background work.
	 */
	public final void showTitleProgress() {
		final ProgressBar bar = (ProgressBar) findViewInActivity(R.id.ITitleProgress);
		if (bar != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					bar.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
	/**
	 * Counterpart of showTitleProgress; GONE also frees the bar's space in the header.
	 */
	public final void hideTitleProgress() {
		final ProgressBar bar = (ProgressBar) findViewInActivity(R.id.ITitleProgress);
		if (bar != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					bar.setVisibility(View.GONE);
				}
			});
		}
	}	

	
	/**
	 * Unlike findViewInActivity, this does not look in a parent activity.
	 */
	private void hideView(int resId) {
		View view = activity.findViewById(resId);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns the button, or null if this activity's layout lacks it; a labelResId of 0 keeps the
	 * button's current text.
	 */
	private View showButton(int resId, int labelResId) {
		Button button = (Button)activity.findViewById(resId);
		if (button != null) {
			button.setVisibility(View.VISIBLE);
			if (labelResId > 0) {
				button.setText(labelResId);
			}
		}
		return button;
	}
	
	public final View getHeaderView() {
		return findViewInActivity(R.id.header);
	}
	
	/** The header's home button becomes a back button that closes the screen. */
	public void setupBackButton() {
		// Uses the parent-aware lookup, so it also works from an embedded activity; setting this
		// listener replaces any set by bindHeaderButtons.
		View button = findViewInActivity(R.id.mainHeaderHomeIcon);
		if (button != null) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		}
	}

	public final void hideHomeIcon() {
		hideView(R.id.mainHeaderHomeIcon);
	}
	
	public final View showCameraButton() {
		return showButton(R.id.camera, 0);
	}
	
	public final void hideCameraButton() {
		hideView(R.id.camera);
	}
	
	public final View showSettingsButton() {
		return showButton(R.id.settings, 0);
	}
	
	public final View showNextButton(int labelResId) {
		return showButton(R.id.headerNext, labelResId);
	}
	
	public final View showOptionsButton() {
		return showButton(R.id.headerOptions, 0);
	}
	
	public final View showCancelButton(int labelResId) {
		return showButton(R.id.headerCancel, labelResId);
	}
	
	public final void clickCameraButton() {
		Button cameraButton = (Button)findViewInActivity(R.id.camera);
		if (cameraButton != null) {
			cameraButton.performClick();
		}
	}
	
	public final View showSearchButton() {
		return showButton(R.id.search, 0);
	}
	
	/**
	 * Registers this helper for home, camera and search; buttons found in neither layout are
	 * skipped, and onClick dispatches by view id.
	 */
	public final void bindHeaderButtons() {
		Button homeButton = (Button)findViewInActivity(R.id.mainHeaderHomeIcon);
		if (homeButton != null) {
			homeButton.setOnClickListener(this);
		}
		
		Button cameraButton = (Button)findViewInActivity(R.id.camera);
		if (cameraButton != null) {
			cameraButton.setOnClickListener(this);
		}
		
		Button searchButton = (Button)findViewInActivity(R.id.search);
		if (searchButton != null) {
			searchButton.setOnClickListener(this);
		}
	}
	
	/**
	 * A resource id of 0 or less passes null, which shows the logo instead of text.
	 */
	public final void setHeaderTitleResource(int titleResId) {
		String s = titleResId > 0 ? activity.getString(titleResId) : null;
		setHeaderTitle(s);
	}
	
	/**
	 * Title and logo share the header: a non-blank title shows the text and makes the logo
	 * INVISIBLE, so it keeps its space; a blank or null title hides the text and shows the logo;
	 * with no title view, the logo is always shown.
	 */
	public final void setHeaderTitle(String title) {
		TextView textView = (TextView) findViewInActivity(R.id.headerTitle);
		ImageView logo = (ImageView) findViewInActivity(R.id.headerLogo);
		
		if (textView != null) {
			if (StringUtil.isNotBlank(title)) {
				textView.setText(title);
				textView.setVisibility(View.VISIBLE);
				if (logo != null) {
					logo.setVisibility(View.INVISIBLE);
				}
			} else {
				textView.setVisibility(View.GONE);
				if (logo != null) {
					logo.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (logo != null) {
				logo.setVisibility(View.VISIBLE);
			}
		}
	}	
	
	/**
	 * Shown only when the runtimeEnv config value is non-null; otherwise the view keeps its
	 * current state.
	 */
	public final void showEnvironmentText() {
		String text = AppConfig.getString("runtimeEnv");
		if (text != null) {
			TextView envText = (TextView) findViewInActivity(R.id.mainHeaderEnvText);
			if (envText != null) {
				envText.setText(AppConfig.getString("runtimeEnv"));
				envText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public final void openHome() {
		Intent intent = new Intent(activity, Home.class);
		activity.startActivity(intent);
	}
	
	@Override
	public final void onClick(View view) {
		// Dispatch on view id: home opens Home, search opens Search with no purpose, and camera
		// leads to the capture flow.
		if (view.getId() == R.id.mainHeaderHomeIcon) {
			openHome();
		}
		else if (view.getId() == R.id.camera) {
			// Logged-out users go to login with the camera id as action code; the login result on
			// request code 5 calls clickCameraButton, which runs this branch again.
			if (!AppState.isLoggedIn()) {
				startLoginForResult(view.getId());
			} else {
				// The low-space alert is only a warning; the source dialog below still opens.
				if (!FileUtils.hasFreeSpace(AppConfig.getLongOr("minimumNeededSpaceOnSDCard", 5000L))) {
					AlertDialog dialog = Dialogs.createDialogFromResource(activity, android.R.drawable.ic_dialog_alert, R.string.warning_not_enough_space_on_sdcard, null);
					dialog.show();
				}				
				// Location tracking starts here so captures can carry coordinates; enableSession
				// comes first because an earlier closeSession clears the gate.
				enableSession(); 
				startSession();
				// The order of these four labels is the index CaptureSourceListener switches on: 0
				// photo, 1 video, 2 library photo, 3 library video.
				CharSequence options[] = new CharSequence[] {activity.getString(R.string.add_photo), activity.getString(R.string.add_video), activity.getString(R.string.use_library_photo), activity.getString(R.string.use_library_video)};
				
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.select_source);
				builder.setItems(options, new CaptureSourceListener());
				builder.create().show();
			}
		} else if (view.getId() == R.id.search) {
			openSearch((String)null);
		}
	}
	
    /**
     * Maps the chosen index to a capture or pick; any index above 2 picks a video.
     */
    public final class CaptureSourceListener implements DialogInterface.OnClickListener {
		@Override
		public final void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				startCameraCapture();
				// Hints are fetched with the session's current latitude and longitude, both 0.0
				// when there is no session yet.
				ServerApi.fetchStreamHints(10, NavigationHelper.getSessionFirstValue(), NavigationHelper.getSessionSecondValue(), "", null);
			} else if (which == 1) {
				// Both paths use request code 4; processMediaResult checks the same config flag to
				// know whether to read a content URI or videoFile.
				if (AppConfig.getBoolean("useBuiltInVideoCaptureApp")) {
					Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);    
					cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					activity.startActivityForResult(cameraIntent, 4);
		        } else {
		        	// The file name carries the recording's start time down to milliseconds.
		        	String timestamp = (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SS")).format(new Date());
		        	Intent intent = new Intent(activity, VideoCapture.class);
		    		videoFile = new File(FileUtils.getCameraDir(), activity.getString(R.string.app_name) + "-video-" + timestamp + ".3gp");
		    		// The path key is the package name followed by "filepath", the same prefix
		    		// scheme every extra here uses.
		    		intent.putExtra(activity.getPackageName() + "filepath", videoFile.getAbsolutePath());
		    		activity.startActivityForResult(intent, 4);		        	
		        }
				ServerApi.fetchStreamHints(10, NavigationHelper.getSessionFirstValue(), NavigationHelper.getSessionSecondValue(), "", null);

			} else if (which == 2) {
				startGalleryPick();
			} else {
				pickVideo();
			}
		}
	}
    
    protected final void disableLoadingFlag() {
    	this.loadingEnabled = false;
    }
    
    protected final void disableRefresh() {
    	this.refreshEnabled = false;
    }

	/**
	 * Inflates the shared options menu and hides refresh when disableRefresh was called; returns
	 * true so the menu is shown.
	 */
	public final boolean buildOptionsMenu(Menu menu) {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);
		if (!refreshEnabled) {
			menu.findItem(R.id.refresh).setVisible(false);
		}
		return true;
	}
	
	
	public final boolean selectOptionsItem(MenuItem item) {
		switch (item.getItemId()) 
        {
        case R.id.refresh:
            // Refresh acts only on AuthenticatedActivity screens: it refreshes their helper and
            // turns auto-load off.
            if (activity instanceof AuthenticatedActivity) {
                ((AuthenticatedActivity)activity).refreshHelper();
                ((AuthenticatedActivity)activity).setAutoLoad(false);
            }
            break;
        case R.id.settings:
			Intent intent = new Intent();
			intent.setClass(activity, Settings.class);
			activity.startActivity(intent);		
            break;	        
        }
		// Returns true for every item, including ids not handled above.
		return true;
	}
	
    /**
     * Inserts a new MediaStore image row with title and description, then gives its URI to the
     * camera as EXTRA_OUTPUT so the photo lands in that row; the result returns on request code 3.
     */
    public final void startCameraCapture() {
    	mediaOrigin = 1;
    	String timestamp = (new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SS")).format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, timestamp + ".jpg");
        values.put(MediaStore.Images.Media.DESCRIPTION, activity.getString(R.string.image_captured_through_streamzoo));
        capturedImageUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
        cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        captureStartTime = System.currentTimeMillis();
        activity.startActivityForResult(cameraIntent, 3);
    }	
    
    /**
     * Sets origin 2, then asks any app serving image content; the result returns on code 1.
     */
    public final void startGalleryPick() {
    	mediaOrigin = 2;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 1);
    }
    
    /**
     * Uses request code 2; mediaOrigin is not changed here.
     */
    public final void pickVideo() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        activity.startActivityForResult(intent, 2);
    }

    /**
     * Must be called from the host activity's onActivityResult: codes 1 to 4 are media, 5 native
     * login, 6 Facebook, 7 and 8 web OAuth.
     */
    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
		case 2:
		case 3:
		case 4:
			processMediaResult(requestCode, resultCode, data);
			break;
		case 5:
			// data is read only for RESULT_OK; a positive action code replays the action that
			// needed login (only the camera is handled), otherwise the list is reset and reloaded.
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
	        	int actionCode = 0;
	        	if (extras != null) {
	        		actionCode = extras.getInt(activity.getPackageName() + "actionCode");	        		
	        	}
	        	if (actionCode > 0) {
	        		if (actionCode == R.id.camera) {
	        			clickCameraButton();
	        		}
	        	} else {
	        		if (activity instanceof AuthenticatedActivity) {
	        			((AuthenticatedActivity)activity).resetPaging();
	        			((AuthenticatedActivity)activity).setAutoLoad(true);
	        		}
	            }
			}
			break;
		case 6:
			// purposeLogin works like code 5, except that a user whose login count is 1 is first
			// sent to complete their profile.
			if (resultCode == Activity.RESULT_OK) {
				String purpose = null;
				Bundle extras = data.getExtras();
	        	int actionCode = 0;
	        	if (extras != null) {
	        		actionCode = extras.getInt(activity.getPackageName() + "actionCode");	 
	        		purpose = extras.getString(activity.getPackageName() + "purpose");
	        	}
	        	if ("purposeLogin".equals(purpose)) {
		        	if (AppState.isLoggedIn() && AppState.getCurrentUser().getLoginCount() == 1) {
		        		//open edit page
		        		Intent intent2 = new Intent();
		        		intent2.putExtra(activity.getPackageName() + "purpose", "completeProfile");
		    			intent2.setClass(activity, EditProfile.class);
		    			activity.startActivity(intent2);
		    			
		        	} else if (actionCode > 0) {
		        		if (actionCode == R.id.camera) {
		        			clickCameraButton();
		        		}
		        	} else {
		        		if (activity instanceof AuthenticatedActivity) {
		        			((AuthenticatedActivity)activity).resetPaging();
		        			((AuthenticatedActivity)activity).setAutoLoad(true);
		        		}
		            }
	        	} else if ("purposeLink".equals(purpose)) {
	        		// A link result passes its action code to onStateChanged; purposes with no
	        		// branch here, such as unlinking, do nothing.
	        		if (activity instanceof AuthenticatedActivity) {
	        			((AuthenticatedActivity)activity).onStateChanged(actionCode);
	        		}
	        	} else if ("purposePublish".equals(purpose)) {
	        		// The action that asked for publish permission runs again now it is granted.
	        		if (activity instanceof AuthenticatedActivity) {
	        			((AuthenticatedActivity)activity).onProgress(actionCode);
	        		}
	        	}
			}
			break;
		// Twitter and the alternate OAuth site share handleAuthResult.
		case 7:  //twitter
			handleAuthResult(resultCode, data);
			break;
		case 8:  //alternate account (Tumblr)
			handleAuthResult(resultCode, data);
			break;			
		}	    	
    }
    
    /**
     * Resolves the item to a path, MIME type, media id, coordinates, capture time and rotation,
     * then opens the next editing screen; nothing happens unless resultCode is RESULT_OK.
     */
    @SuppressWarnings("deprecation")
	public final void processMediaResult(int requestCode, int resultCode, Intent data) {
    	if (resultCode == Activity.RESULT_OK) {
    		Cursor cursor = null;
	    	String filePath = "";
	    	String mediaId = "";
	    	String mimeType = "";
	    	String itemType = "";
	    	Double latitude = 0.0;
	    	Double longitude = 0.0;
	    	long captureTime = 0;
	    	int rotation = 0;
	    	boolean success = false;
	    	// The finally block closes the cursor on every exit, including exceptions from the
	    	// queries.
	    	try {
	    		switch (requestCode) {
	    		case 1:
	    		case 2:
	    		case 3:
	    		case 9:
	    			Uri mediaUri;
	    			// Code 9 takes the URI from an EXTRA_STREAM extra, as a share intent carries
	    			// it; code 3 uses the stored capture URI; codes 1 and 2 use the result's data
	    			// URI.
	    			if (requestCode == 9) {
	    				Parcelable uriString = data.getExtras().getParcelable(Intent.EXTRA_STREAM);
	    				mediaUri = Uri.parse(uriString.toString());
	    			} else if (requestCode == 3) {
	    				// uri inserted when the capture was started
	    				mediaUri = capturedImageUri;
	    			} else {
	    				mediaUri = data.getData();
	    			}
	    			// Code 3 is always queried, since its URI comes from the MediaStore insert;
	    			// other content URIs are queried too, while file URIs use their path directly.
	    			if (requestCode == 3 || (mediaUri != null && mediaUri.toString().startsWith("content://"))) {
	    				cursor = activity.getContentResolver().query(mediaUri, null, null, null, null);
	    				if (cursor != null) {
		    				if (cursor.getCount() > 0) {
		    		            cursor.moveToFirst();
		    			    	// The DATA column gives the file path on disk, used for the size
		    			    	// check and passed on.
		    			    	filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
		    		            if (requestCode == 3) {
		    	    	    		// Camera captures are scanned so the media index picks up the
		    	    	    		// file the camera wrote.
		    	    	    		scanMediaFile(new File(filePath));
		    	    	        }
		    		            mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
		    		            // Falls back to a type derived from the path when the provider
		    		            // gives no MIME type.
		    		            if (StringUtil.isBlank(mimeType)) {
		    		            	mimeType = ImageUtil.getMimeType(filePath);
		    		            }
		    		            File file = new File(filePath);
		    		            // A missing or empty file leaves success false, so nothing opens.
		    		            if (file.exists() && file.length() > 0) {
		    	    			    
		    	    			    // Videos over videoMaxFileSize, in bytes, get an alert giving
		    	    			    // the limit in megabytes: a limit of 20971520 shows
		    	    			    // 20971520/(1024*1024) = 20.
		    	    			    if (ImageUtil.isVideoType(mimeType) && file.length() > AppConfig.getInt("videoMaxFileSize")) {
		    	    			    	String message = activity.getString(R.string.error_video_from_gallery_too_big, AppConfig.getInt("videoMaxFileSize")/(1024*1024));
		    				    		Dialogs.createDialog(activity, android.R.drawable.ic_dialog_alert, message, null).show();
		    	    			    } else {
				    		            mediaId = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				    		            latitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
				    		            if (latitude == null) {
				    		            	latitude = 0.0;
				    		            }
				    		            longitude = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));
				    		            if (longitude == null) {
				    		            	longitude = 0.0;
				    		            }
				    		            // DATE_TAKEN is in milliseconds; 0 means no time extra is
				    		            // added later.
				    		            captureTime = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
				    		            // Orientation is read only for images; videos keep
				    		            // rotation 0.
				    		            if (ImageUtil.isImageType(mimeType)) {
				    		            	rotation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
				    		            }
				    		            success = true;
		    	    			    }
		    		            }
		    		        }
	    				}
	    			} else if (mediaUri != null && mediaUri.toString().startsWith("file://")) {
	    				// File URIs have no provider row, so id, coordinates and time keep their
	    				// defaults, and the MIME type comes from the result intent.
	    				filePath = mediaUri.getPath();
	    				mimeType = data.getType();
	    				File file = new File(filePath);
	    				if (ImageUtil.isVideoType(mimeType) && file.length() > AppConfig.getInt("videoMaxFileSize")) {
	    					String message = activity.getString(R.string.error_video_from_gallery_too_big, AppConfig.getInt("videoMaxFileSize")/(1024*1024));
	    					Dialogs.createDialog(activity, android.R.drawable.ic_dialog_alert, message, null).show();
	    				} else {
	    					success = true;
	    				}
	    			}
	    			break;
	    		case 4:
	    			// The built-in recorder returns a content URI that is queried for only id,
	    			// path and MIME type; the in-app recorder wrote to videoFile, which counts
	    			// only if it exists and is non-empty.
	    			if (AppConfig.getBoolean("useBuiltInVideoCaptureApp")) {
	    				Uri videoUri = data.getData();
		    	        if (videoUri != null) {
		    	        	String[] columns = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE };
		                    cursor = activity.getContentResolver().query(videoUri, columns, null, null, null);
		                    if (cursor != null) {
		        				if (cursor.getCount() > 0) {
		        		            cursor.moveToFirst();
		        		            mediaId = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
		        		            filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
				    		        mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
		        		            success = true;
		        				}
		                    }
		    	        }
	    			} else {
	    				if (videoFile.exists() && videoFile.length() > 0) {
				    		filePath = videoFile.getAbsolutePath();
				    		// The in-app recording is reported as video/3gpp, matching its .3gp
				    		// name.
				    		mimeType = "video/3gpp";
				    		success = true;
	    				}
	    			}
	    			break;
	    		}
	    		if (success) {
	                // A MIME type starting with "video" gives item type MV; everything else,
	                // including null, gives PH.
	                if (mimeType != null && mimeType.startsWith("video")) {
	                	itemType = "MV";
	                } else {
	                	itemType = "PH";
	                }	        			
	    			Intent intent = new Intent();
	    			
	    			//if photo
	    			if (itemType.equals("PH") && AppConfig.getBoolean("imageFiltersEnabled")) {
	    				// Photos go to cropping first when image filters are enabled; videos, and
	    				// photos with filters off, go straight to AddItem.
	    				intent.setClass(activity, ApplyCrop.class);
	    			} else {
	    				intent.setClass(activity, AddItem.class);
	    			}
	    			// Every extra key here is prefixed with the package name.
	    			intent.putExtra(activity.getPackageName() + "mediaOrigin", mediaOrigin);
		    	    intent.putExtra(activity.getPackageName() + "mediaId", mediaId);
		    	    intent.putExtra(activity.getPackageName() + "filePath", filePath);
		    	    intent.putExtra(activity.getPackageName() + "mimeType", mimeType);
		    	    intent.putExtra(activity.getPackageName() + "itemType", itemType);
		    	    intent.putExtra(activity.getPackageName() + "latitude", latitude);
		    	    intent.putExtra(activity.getPackageName() + "longitude", longitude);
		    	    intent.putExtra(activity.getPackageName() + "rotation", rotation);
		    	    if (captureTime > 0) {
		    	    	String timeStr = DateUtil.formatDate(captureTime, "yyyy-MM-dd HH:mm:ss z");
		    	    	intent.putExtra(activity.getPackageName() + "time", timeStr);
		    	    } 
		    	    // source is the request code that produced the item: 1, 2, 3 or 9.
		    	    intent.putExtra(activity.getPackageName() + "source", requestCode);
		    	    intent.putExtra(activity.getPackageName() + "deleteInputFileOnExit", false);
		    	    if (activity instanceof StreamDetailGrid) {
		    	    	// From a stream detail screen the description is prefilled with that
		    	    	// screen's tag as a hashtag, so tag cats gives "#cats".
		    	    	intent.putExtra(activity.getPackageName() + "description", "#" + ((StreamDetailGrid)activity).tagName);
		    	    }
		    	    if (uploadGroup != null) {
		    	    	// Passed only when a group was set on this helper.
		    	    	intent.putExtra(activity.getPackageName() + "groupsToAddTo", uploadGroup);
		    	    }
		    		activity.startActivity(intent);	
				}
	    	}finally {
	    		if (cursor != null) {
	    			cursor.close();	    			
	    		}
	    	}
    	}
    }
    
    public final void scanMediaFile(final File file) {
    	// Skips null files and blank paths; the scan runs on its own thread through ScanTask.
    	if (file != null && !StringUtil.isBlank(file.getAbsolutePath())) {
    		new Thread(new ScanTask(file)).start();
    	}
    }

    /** The Runnable handed to MediaScanListener together with the connection it creates. */
    final class ScanTask implements Runnable {
    	/**
    	 * Null until run executes on the scan thread.
    	 */
    	MediaScannerConnection connection = null;
    	final File file;
    	private MediaScannerConnection.MediaScannerConnectionClient listener = new MediaScanListener(this);
    	ScanTask(File file) {
    		this.file = file;
    	}
    	@Override
    	public final void run() {
    		// The connection is built and connected on the scan thread; the listener was created
    		// with this task.
    		connection = new MediaScannerConnection(activity, listener);
    		connection.connect();
    	}
    }
    
    public final void openStoreListing() {
		// The store URL is the configured prefix followed by the package name; AppStore equal to
		// "Amazon" selects AmazonMarketURLPrefix, and any other value, null included, uses
		// AndroidMarketURLPrefix.
		StringBuilder url = new StringBuilder();
		String appStore = AppConfig.getString("AppStore");
		if ("Amazon".equals(appStore)) {
			url.append(AppConfig.getString("AmazonMarketURLPrefix"));
		} else {
			url.append(AppConfig.getString("AndroidMarketURLPrefix"));
		}
		url.append(activity.getPackageName());
		Uri uri = Uri.parse(url.toString());
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(viewIntent);
    }
    
    public final void enableSession() {
    	sessionEnabled = true;
    }
    
    /**
	 * Determines if this session is still valid.
	 * 
	 * @return True if there is a valid latitude and longitude values for the current session.
	 */
	public static boolean isSessionValid() {
		// Valid requires both an existing session and coordinates reported by LocationHelper.
		boolean valid = false;
    	if ( session != null) {
			valid = LocationHelper.hasCoordinates();
		}
    	return valid;
	}
    
	/**
	 * Gets a session value
	 * 
	 * @return value The double value (typically latitude)
	 */
    public static Double getSessionFirstValue() {
    	// 0.0 while no session has been created.
    	Double value = 0.0;
    	if ( session != null) {
			value = session.getLatitude();
		}
    	return value;

	}

	/**
	 * Gets a session value
	 * 
	 * @return value The double value (typically longitude)
	 */
    public static Double getSessionSecondValue() {
    	// Same 0.0 default as getSessionFirstValue.
    	Double value = 0.0;
    	if ( session != null) {
			value = session.getLongitude();
		}
    	return value;
    }    
    
    public final void startSession() {
    	// Does nothing unless enableSession ran since the last closeSession; the first call
    	// creates the shared LocationHelper, and later calls restart its listening.
    	if (sessionEnabled) {
    		if (session == null) {
	    		session = new LocationHelper(activity);
	    	} else {
	    		session.startListening();
	    	}
    	}
	}
	
    /**
     * Closes a session
     */
	public final void closeSession() {
		// Also clears the gate, so startSession does nothing until enableSession runs again; the
		// shared LocationHelper is kept for reuse.
		if (sessionEnabled) {
			sessionEnabled = false;
			if (session != null) {
				session.stopListening();
			}
		}
	}

	public final boolean isNavigationEnabled() {
		return navigationEnabled;
	}
	
	public final boolean isBackEnabled() {
		return backEnabled;
	}
	
	public final void enableBack() {
		backEnabled = true;
	}
	
	public final void disableBack() {
		backEnabled = false;
	}
	
	public final long getCreationTime() {
		return creationTime;
	}	
    
    //************* Navigation helper methods ****************
    public final boolean openSearch(String purpose) {
    	// The purpose extra is added only when non-blank; the method always returns false.
    	Intent intent = new Intent(activity, Search.class);
		if (StringUtil.isNotBlank(purpose)) {
			intent.putExtra(activity.getPackageName() + "purpose", purpose);
		}
		activity.startActivity(intent);
		return false;
	}
    
	public final void openFindFriends() {
		Intent intent = new Intent(activity, FindFriends.class);
		if (StringUtil.isNotBlank(null)) {
			intent.putExtra(activity.getPackageName() + "purpose", (String)null);
		}
		activity.startActivity(intent);
	}
	
	public final void openInviteWithPurpose(String purpose) {
		this.openInvite(purpose, 0);
	}
	
	/**
	 * Purpose and header resource are added only when set; openInviteWithPurpose passes 0, which
	 * leaves the header extra out.
	 */
	public final void openInvite(String purpose, int headerResId) {
		Intent intent = new Intent(activity, InviteFriends.class);
		if (StringUtil.isNotBlank(purpose)) {
			intent.putExtra(activity.getPackageName() + "purpose", purpose);
		}
		if (headerResId > 0) {
			intent.putExtra(activity.getPackageName() + "headerResId", headerResId);
		}
		activity.startActivity(intent);
	}

	public final void openWelcome(String purpose) {
		Intent intent = new Intent(activity, Welcome.class);
		if (StringUtil.isNotBlank(purpose)) {
			intent.putExtra(activity.getPackageName() + "purpose", purpose);
		}
		activity.startActivity(intent);
	}	
	
	public final void shareInviteByEmail() {
		// BCC address comes from config; the body is filled with the app's mobile URL and the
		// current user's first name.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(android.content.Intent.EXTRA_BCC, new String[]{AppConfig.getString("emailInviteBCC")});
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_friends_by_email_subject));
		String shortLink = ServerApi.getMobileAppUrl();
		intent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.invite_friends_by_email_body, shortLink, AppState.getCurrentUser().getFirstName()));
		activity.startActivity(intent);
	}
	
	public final void shareInviteBySms() {
		// Opens a messaging app through the mms-sms type, with the text in sms_body.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("sms_body", activity.getString(R.string.invite_friends_by_sms_body, ServerApi.getMobileAppUrl()));
		intent.setType("vnd.android-dir/mms-sms");
		activity.startActivity(intent);
	}
	
	public final void startLoginForResult(int actionCode) {
		// Request code 5 brings the result back; the action code travels out as an extra and
		// returns, so the blocked action can run after login.
		Intent intent = new Intent(activity, SZLogin.class);
    	intent.putExtra(activity.getPackageName() + "actionCode", actionCode);
    	activity.startActivityForResult(intent, 5);
	}
	
	public final void confirmLogout() {
		// Asks only when logged in; confirming runs performLogout with action code 0.
		if (AppState.isLoggedIn()) {
	        Dialog dialog = Dialogs.createConfirmDialog(activity, R.string.logout, activity.getString(R.string.confirm_logout), R.string.yes, R.string.no,
	        		new Runnable() { private int actionCode = 0;
	        		@Override
	        		public final void run() {
	        			performLogout(actionCode);
	        		}
	        	}, 
	        	null,
	        	null);
	        dialog.show();
		}
	}
	
	public final void performLogout(int menuItem) {
		// The progress dialog is dismissed as this method returns, which for the Facebook and
		// Twitter paths is right after their activity is launched.
		showProgress(R.string.logging_out);
		if (AppState.isLoggedIn()) {
			// Facebook and Twitter logouts run through their login activities with purposeLogout
			// and return on codes 6 and 7; Tumblr and native accounts log out on the server, clear
			// the local session here and reset the list.
			if (AppState.isFacebookLogin()) {
				startFacebookLogin(menuItem, "purposeLogout");
			} else if (AppState.isTwitterLogin()) { 
				startTwitterOAuth(menuItem, "purposeLogout");
			} else if (AppState.isTumblrLogin() || AppState.isNativeAccount()) {
				ServerApi.logout();
				AppState.clearSession();
				((AuthenticatedActivity)activity).resetPaging();
				((AuthenticatedActivity)activity).setAutoLoad(true);				
			}
		}
		dismissProgress();
	}	

	public final void openCreateUserInfo() {
		Intent intent = new Intent(activity, CreateEditUserInfo.class);
		activity.startActivity(intent);
	}
	
	private void startFacebookLogin(int actionCode, String purpose) {
		// Request code 6 returns the result to handleActivityResult with the same purpose and
		// action code.
		Intent intent = new Intent();
		intent.setClass(activity, FacebookLogin.class);
		intent.putExtra(activity.getPackageName() + "actionCode", actionCode);
		intent.putExtra(activity.getPackageName() + "purpose", purpose);
		activity.startActivityForResult(intent, 6);
	}
	
	public final void loginWithFacebook() {
		startFacebookLogin(0, "purposeLogin");
	}
	
	public final void linkFacebook(int actionCode) {
		startFacebookLogin(actionCode, "purposeLink");
	}
	
	public final void unlinkFacebook() {
		startFacebookLogin(0, "purposeUnLink");
	}
	

	private void startTwitterOAuth(int actionCode, String purpose) {
		// Twitter and the alternate site share WebOAuthView and differ only in extSite and request
		// code: TW on 7, TU on 8.
		Intent intent = new Intent();
		intent.setClass(activity, WebOAuthView.class);
		intent.putExtra(activity.getPackageName() + "actionCode", actionCode);
		intent.putExtra(activity.getPackageName() + "purpose", purpose);
		intent.putExtra(activity.getPackageName() + "extSite", "TW");
		activity.startActivityForResult(intent, 7);
	}
	
	private void startAlternateOAuth(int actionCode, String purpose) {
		Intent intent = new Intent();
		intent.setClass(activity, WebOAuthView.class);
		intent.putExtra(activity.getPackageName() + "actionCode", actionCode);
		intent.putExtra(activity.getPackageName() + "purpose", purpose);
		intent.putExtra(activity.getPackageName() + "extSite", "TU");
		activity.startActivityForResult(intent, 8);
	}	
	
	public final void loginWithTwitter() {
		startTwitterOAuth(0, "purposeLogin");
	}
	
	public final void linkTwitter(int actionCode) {
		startTwitterOAuth(actionCode, "purposeLink");
	}
	
	public final void linkAlternate(int actionCode) {
		startAlternateOAuth(actionCode, "purposeLink");
	}	
	
	public final void unlinkTwitter() {
		startTwitterOAuth(0, "purposeUnLink");
	}
	
	public final void unlinkAlternate() {
		startAlternateOAuth(0, "purposeUnLink");
	}	
	

	private void handleAuthResult(int resultCode, Intent data) {
		// Shared by request codes 7 and 8; login works as in the Facebook path, and a link runs
		// onProgress only when the result extra is "success".
		if (resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
        	int actionCode = 0;
        	String result = null;
        	String purpose = null;
        	if (extras != null) {
        		actionCode = extras.getInt(activity.getPackageName() + "actionCode");
        		result = extras.getString(activity.getPackageName() + "result");
        		purpose = extras.getString(activity.getPackageName() + "purpose");
        		extras.getString(activity.getPackageName() + "extSite");
        	}
        	if ("purposeLogin".equals(purpose)) {
	        	if (AppState.isLoggedIn() && AppState.getCurrentUser().getLoginCount() == 1) {
	        		//open edit page
	        		Intent intent2 = new Intent();
	        		intent2.putExtra(activity.getPackageName() + "purpose", "completeProfile");
        			intent2.setClass(activity, EditProfile.class);
        			activity.startActivity(intent2);
	        	} else if (actionCode > 0) {
	        		if (actionCode == R.id.camera) {
	        			clickCameraButton();
	        		}
	        	} else {
	        		if (activity instanceof AuthenticatedActivity) {
	        			((AuthenticatedActivity)activity).resetPaging();
	        			((AuthenticatedActivity)activity).setAutoLoad(true);
	        		}
	            }        	
        	} else if ("purposeLink".equals(purpose)) {
        		if ("success".equals(result)) {
	        		if (activity instanceof AuthenticatedActivity) {
	        			((AuthenticatedActivity)activity).onProgress(actionCode);
	        		}
        		}
        	}
		}
	}
	
	public final void broadcastAction(String action, Bundle parms) {
		// Sends a broadcast with the given action; parms are added as extras when present.
		Intent intent = new Intent();
		intent.setAction(action);
		if (parms != null) {
			intent.putExtras(parms);
		}
		activity.sendBroadcast(intent);		
	}
	
	public final void messageUser(UserDesc user) {
		// Works only for a logged-in user messaging someone else; users that cannot be messaged
		// get an alert instead.
		if (AppState.isLoggedIn() && !AppState.isCurrentUser(user)) {
			if (user.isMessageable()) {
				Intent intent = new Intent(activity, SendMessage.class);
	    		intent.putExtra(activity.getPackageName() + "user", user);
	    		intent.putExtra(activity.getPackageName() + "purpose", "purPoseSendMessage");
	    		activity.startActivity(intent);        	
			} else {
				Dialogs.createDialogFromResource(activity, android.R.drawable.ic_dialog_alert, R.string.error_cannot_message_user, null).show();
			}
    	}		
	}
	
	public final void toggleBlockUser(UserDesc user) {
		// The server call sends the opposite of the current block state, then the local flag is
		// flipped to match, and a toast names the user as @username.
		if (user != null && AppState.isLoggedIn() && !AppState.isCurrentUser(user)) {
			String msg;
			if (user.isBlocked()) {
				ServerApi.blockUser(user.getUserId(), false);
				msg = activity.getString(R.string.unblock_success_message, "@" + user.getUsername());
			} else {
				ServerApi.blockUser(user.getUserId(), true);
				msg = activity.getString(R.string.block_success_message, "@" + user.getUsername());
			}
			user.setBlocked(!user.isBlocked());
			Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
		}		
	}
	
	public final void openUserProfile(UserDesc user) {
		// Only the user id is passed to the profile screen.
		Intent intent = new Intent(activity, UserProfile.class);
		intent.putExtra(activity.getPackageName() + "userId", user.getUserId());
		activity.startActivity(intent);
	}
	
}

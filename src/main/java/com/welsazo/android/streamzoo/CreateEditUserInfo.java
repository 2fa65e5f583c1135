/*
 * Drives one form that either signs up a new account or updates the logged-in user's profile, with
 * an optional profile photo. Login state at creation picks the mode, and the mode decides which
 * fields are prefilled, what the buttons say and what happens after the server replies. A photo
 * goes through camera or gallery, then a scaled copy, then a crop screen, and always lands in the
 * single temp file held in imageFile. submit validates the fields and saves the user. Once the
 * save succeeds, a chosen photo is uploaded through ProfileImageUploader, which deletes the temp
 * file and closes the screen.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.api.Logger;
import com.welsazo.android.api.TextUtils2;
import com.welsazo.android.common.util.FileUtils;
import com.welsazo.android.common.util.ImageUtil;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.UserDesc;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class CreateEditUserInfo extends VLSBaseActivity {

    private EditText usernameField;
    private EditText emailField;
    private EditText passwordField;

    private EditText fullNameField;

    private EditText aboutMeField;

    private InputMethodManager inputMethodManager;
    private String username;
    private String email;
    private String fullName;
    private String password;
    private String aboutMe;
	/**
	 * Temp JPEG shared by the camera, scaling, crop and upload steps; each picker choice replaces
	 * it with a new timestamped file.
	 */
	private File imageFile = null;
	/**
	 * Set only when the crop screen returns extras; without it the temp file is not uploaded, even
	 * if it exists.
	 */
	private boolean imageChosen = false;
	private ImageView userIcon = null;

	private boolean imagePending = false;

	/**
	 * Sign-up mode unless a user is already logged in; read by nearly every branch below and by
	 * the callbacks.
	 */
	private boolean isSignUp = true;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.edituserinfo);
        super.onCreate(savedInstanceState);

        // Restores the temp file path saved in onSaveInstanceState, so that results arriving after
        // the activity is recreated still find the image.
        if (savedInstanceState != null && savedInstanceState.getString("imageFile") != null) {
        	imageFile = new File(savedInstanceState.getString("imageFile"));
        }

        if (AppState.isLoggedIn()) {
        	isSignUp = false;
		}

		getHelper().bindHeaderButtons();

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        emailField = (EditText) findViewById(R.id.editProfileEmail);
        usernameField = (EditText) findViewById(R.id.editProfileUserName);
        fullNameField = (EditText) findViewById(R.id.editProfileFullName);
        passwordField = (EditText) findViewById(R.id.editProfilePassword);
        aboutMeField = (EditText)findViewById(R.id.editProfileAboutMe);

        View aboutMeSection = findViewById(R.id.aboutMeSection);

        // Update mode: prefill the fields from AppState's current user; sign-up mode instead hides
        // the about-me section.
        if (!isSignUp && AppState.isLoggedIn()) {
        	//fill in existing info
        	username = AppState.getCurrentUser().getUsername();
        	email = AppState.getCurrentUser().getEmail();
        	fullName = AppState.getCurrentUser().getFullname();
        	aboutMe = AppState.getCurrentUser().getAboutMe();

        	if (emailField != null) {
	        	emailField.setText(email);
			}

	        if (usernameField != null) {
	        	usernameField.setText(username);
			}

	        if (fullNameField != null) {
	        	fullNameField.setText(fullName);
	        }

	        if (passwordField != null) {
	        	// The password field is left blank; its hint tells the user which kind of account
	        	// password an update would change.
	        	if (AppState.isNativeAccount()) {
	        		passwordField.setHint(R.string.sz_update_password_hint);
	        	} else {
	        		passwordField.setHint(R.string.ext_update_password_hint);
	        	}
	        }

	        // About-me is stored as HTML; it is turned into plain text so that the user edits
	        // text, not markup.
	        aboutMe = Html.fromHtml(aboutMe).toString();

	        if (aboutMeField != null) {
	        	aboutMeField.setText(aboutMe);
	        }
        } else if (aboutMeSection != null) {
        	aboutMeSection.setVisibility(View.GONE);
        }

        Button btnleft = (Button)getHelper().showCancelButton(0);

		final CreateEditUserInfo activity = this;
        if (btnleft != null)
        	btnleft.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	activity.finish();
                }
            });

        Button btnRight;
    	if (isSignUp) {
    		btnRight = (Button) getHelper().showNextButton(R.string.signup);
    	} else {
    		btnRight = (Button) getHelper().showNextButton(R.string.update);
    	}

        if (btnRight != null)
        	btnRight.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	submit();
                }
            });

        Button mainButton = (Button) findViewById(R.id.bigSignupButton);
    	if (isSignUp) {
    		mainButton.setText(R.string.signup);
    	} else {
    		mainButton.setText(R.string.update);
    	}
        if (mainButton != null) {
        	mainButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	submit();
                }
            });
        }

		// Third-party login is offered only during sign-up; each choice hands off to the helper
		// and closes this form.
		View thirdPartyLogin = (View)this.findViewById(R.id.loginWithThirdParty);
		if (!isSignUp) {
			//hide for update user info
			thirdPartyLogin.setVisibility(View.GONE);
		} else {
			thirdPartyLogin.setVisibility(View.VISIBLE);

			View fbLogin = (View)this.findViewById(R.id.loginWithFacebook);
			if (fbLogin != null) {
				fbLogin.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getHelper().loginWithFacebook();
						finish();
					}
				});
			}

			View twitterLogin = (View)this.findViewById(R.id.loginWithTwitter);
			if (twitterLogin != null) {
				twitterLogin.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getHelper().loginWithTwitter();
						finish();
					}
				});
			}
		}

		View profilePictureView = (View)this.findViewById(R.id.editProfilePicture);
		if (profilePictureView != null) {
			TextView changePicLabel = (TextView) this.findViewById(R.id.changeProfilePicture);
			// Only the label changes in sign-up mode; in update mode it keeps the text from the
			// layout.
			if (changePicLabel != null && isSignUp) {
				changePicLabel.setText(R.string.add_profile_picture);
			}

			profilePictureView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CharSequence[] items = new CharSequence[2];
					items[0] = getString(R.string.add_photo);
					items[1] = getString(R.string.use_library_photo);

					AlertDialog dialog =
						new AlertDialog.Builder(activity)
							.setTitle(R.string.select_source)
							.setItems(items, activity.new ImagePickerListener()).create();

					dialog.show();
				}
			});

			userIcon = (ImageView)this.findViewById(R.id.userIcon);
			// An existing user's current photo is shown until a newly cropped one replaces it in
			// onActivityResult.
			if (AppState.isLoggedIn() && userIcon != null) {
				ImageLoader.getInstance(this)
						.load(AppState.getCurrentUser().getUserPhotoUrl(), this, userIcon, R.drawable.default_thumb_avatar);
			}
		}

    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (imageFile != null) {
			// Only the path is kept; the file itself stays on disk.
			outState.putString("imageFile", imageFile.getAbsolutePath());
		}
	}

	@Override
	public void onDestroy() {
		if (imageFile != null) {
			// Removes the temp image when the screen goes away.
			imageFile.delete();
		}

		super.onDestroy();
	}

	/**
	 * Reads and trims every field, validates them, shows progress, then saves the user through
	 * ServerApi; every failure path dismisses the progress and shows a dialog.
	 */
	public final void submit() {
    	username = usernameField.getText().toString().trim();
    	email = emailField.getText().toString().trim();
    	password = passwordField.getText().toString().trim();
        fullName = fullNameField.getText().toString().trim();
    	aboutMe = aboutMeField.getText().toString().trim();

    	// Checks run in order, and the first failure shows a toast and stops. Sign-up always needs
    	// a valid password. An update checks the password only when one was typed: a blank
    	// password passes, while a non-blank one such as "a" still has to pass isValidPassword.
    	if (!AppState.isValidUsername(username)) {
    		Toast.makeText(getBaseContext(),
                	R.string.need_valid_username,
                    Toast.LENGTH_LONG).show();
            return;
    	} else if (!TextUtils2.isValidEmail(email)) {
    		Toast.makeText(getBaseContext(),
                    R.string.need_valid_email,
                    Toast.LENGTH_LONG).show();
            return;
    	} else if (isSignUp && !AppState.isValidPassword(password)) {
    		Toast.makeText(getBaseContext(),
                    R.string.need_valid_password,
                    Toast.LENGTH_LONG).show();
            return;
    	} else if (!isSignUp && StringUtil.isNotBlank(password) && !AppState.isValidPassword(password)) {
    		Toast.makeText(getBaseContext(),
                    R.string.need_valid_password,
                    Toast.LENGTH_LONG).show();
            return;
    	}

    	if (isSignUp) {
    		applyLayoutMode(R.string.creating_account);
    	} else {
    		applyLayoutMode(R.string.updating);
    	}

    	inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

		final CreateEditUserInfo activity = this;
    	UiThreadCallback callback = new UiThreadCallback(new JsonCallback() {
			@Override
			public void onSuccess(JSONObject json, boolean fromCache, boolean cacheIsStale) {
				// Update path: replace the cached current user when the reply parses, and clear
				// that user's group cache before any photo upload begins.
				if (!isSignUp) {
					if (UserDesc.fromJson(json) != null) {
						AppState.setCurrentUser(UserDesc.fromJson(json));
					}
					GroupApi.clearUserCache(AppState.getUserId());

					// A zero-length temp file counts as no image, so the screen closes without
					// uploading.
					if (imageChosen && imageFile != null && imageFile.length() > 0) {
						// Passing false here means the uploader will not open the welcome screen
						// afterwards.
						ProfileImageUploader uploader = new ProfileImageUploader(activity, imageFile, false);
						ServerApi.uploadUserPhoto(imageFile.getAbsolutePath(), "image/jpeg", uploader);
					} else {
						NavigationHelper.dismissProgress();
						activity.finish();
					}
				} else {
					// Sign-up path: the reply has to carry an access token, and a blank one is
					// reported as an error.
					String accessToken = json.optString("accessToken");
					if (StringUtil.isBlank(accessToken)) {
						//without an access token the new user can't be logged in
						onError(null, 0, "Could not create user.  Please contact support@mail.example");
					} else {
						// Old preferences are cleared before the new token is stored, in the cache
						// and in AppState, and the login that follows uses that token.
						PreferencesCache.clearUserPreferences();
						PreferencesCache.setPreferenceAsync("szAccessToken", accessToken);
						AppState.setAccessToken(accessToken);

						String provider = "SZ";
						if (!ServerApi.loginUser(provider)) {
							onError(null, 0, "Could not create user.  Please contact support@mail.example");
						} else {
							if (imageChosen && imageFile != null && imageFile.length() > 0) {
								// Passing true here makes the uploader open the welcome screen
								// once the upload completes.
								ProfileImageUploader uploader = new ProfileImageUploader(activity, imageFile, true);
								ServerApi.uploadUserPhoto(imageFile.getAbsolutePath(), "image/jpeg", uploader);
							} else {
								NavigationHelper.dismissProgress();
								activity.finish();
								activity.getHelper().openWelcome(null);
							}
						}
					}
				}
			}

			@Override
			public void onError(Throwable exception, int errorCode, String message) {
				NavigationHelper.dismissProgress();
				Dialogs.createDialog(AppState.getCurrentActivity(), android.R.drawable.ic_dialog_alert, message, null).show();
			}
		});

		// The first argument is true for an update, false for a new account.
		ServerApi.saveUser(!isSignUp, username, password, fullName, email, aboutMe, callback);
    }

    /**
     * Handles the source dialog: item 0 launches the camera, any other item opens the image
     * gallery.
     */
    public final class ImagePickerListener implements DialogInterface.OnClickListener {

		private CreateEditUserInfo owner = CreateEditUserInfo.this;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			int requestCode;
			Intent intent;

			// A fresh name for each choice, e.g. "2024-01-05-13-45-10-123.jpg", in the app's temp
			// dir.
			String dateTimeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SS").format(new Date());
			owner.imageFile = new File(FileUtils.getTempDir(owner), dateTimeStamp + ".jpg");

			if (which == 0) {
				//using camera
				owner.imagePending = true;
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes straight into imageFile, so its result carries no data and is
				// read back from that path.
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(owner.imageFile));
				requestCode = 12;
			} else {
				//from gallery photo
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				// Show only images, no videos or anything else
				intent.setType("image/*");
				requestCode = 13;
			}

			// With no app to handle the intent, the error is only logged and the dialog closes.
			try {
				startActivityForResult(intent, requestCode);
			} catch (ActivityNotFoundException e) {
				Logger.logError(e.toString());
			}
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request 12 is camera, 13 gallery, 14 crop. Cancelled results are ignored; any other
    	// result code goes to the base class.
    	if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 13:
				case 12:
					float rotation = 0.0f;
					// A camera shot taken while the device is in portrait is rotated by 90
					// degrees; gallery images take the rotation from the media store instead.
					if (requestCode == 12 && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						rotation = 90.0f;
					}

					String sourceFilePath = null;
					if (requestCode == 12) {
						sourceFilePath = this.imageFile.getAbsolutePath();
					} else {
						Uri uri = data.getData();
						// For content URIs, the first row's file path and orientation are read.
						// For file URIs, the path is used as-is. Any other scheme leaves no
						// source, and nothing happens.
						if (uri != null && uri.toString().startsWith("content://")) {
							String[] projection = {MediaStore.Images.Thumbnails.DATA, MediaStore.Images.ImageColumns.ORIENTATION };
							Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
							if (cursor != null && cursor.getCount() > 0) {
								cursor.moveToFirst();
								sourceFilePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
								rotation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
							}
							if (cursor != null) {
								cursor.close();
							}
						} else if (uri != null && uri.toString().startsWith("file://")) {
							sourceFilePath = uri.getPath();
						}
					}

					// The source is rewritten, scaled and rotated, into imageFile. For the camera,
					// source and destination are the same file. The crop screen then reads and
					// writes that same path.
					if (StringUtil.isNotBlank(sourceFilePath)) {
						File inputFile = new File(sourceFilePath);
						if (inputFile.exists() && inputFile.length() > 0) {
							ImageUtil.saveScaledImage(sourceFilePath, 720, rotation, this.imageFile.getAbsolutePath());
							//go straight to crop
							this.imagePending = true;

							Intent intent = new Intent(this, UserProfilePhotoCrop.class);
							intent.putExtra(getPackageName() + "inputFilePath", this.imageFile.getAbsolutePath());
							intent.putExtra(getPackageName() + "output-path", this.imageFile.getAbsolutePath());
							intent.putExtra("scale", true);
							intent.putExtra(getPackageName() + "cropName", "Crop_1x1");
							intent.putExtra(getPackageName() + "maxImageSize", 300);
							intent.putExtra("scale", true);
							intent.putExtra("return-data", false);

							this.startActivityForResult(intent, 14);
						}
					}
					break;

				case 14:
					// Only a crop result with extras marks the image as chosen and shows the
					// cropped file in the icon.
					if (data != null && data.getExtras() != null) {
						this.imageChosen = true;

						// User profile picture
						if (this.userIcon != null && this.imageFile != null) {
							Bitmap theBitmap = BitmapFactory.decodeFile(this.imageFile.getAbsolutePath());
							this.userIcon.setImageBitmap(theBitmap);
						}
					}
					break;

				default:
					break;
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			//User cancel
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }

    /**
     * Upload callback that owns the temp image: success and error both delete it and close the
     * activity.
     */
    private static final class ProfileImageUploader implements ApiCallback {

		private boolean deleteOnFinish = false;
		private boolean isSignUp = false;
		private File imageFile = null;
		private Activity activity = null;

		public ProfileImageUploader(Activity activity, File imageFile, boolean signup) {
			this.imageFile = imageFile;
			// Always true, so deleteImageFile removes the file whenever one was given.
			this.deleteOnFinish = true;
			this.isSignUp = signup;
			this.activity = activity;
		}

		@Override
		public void onSuccess(final JSONObject json, boolean fromCache, boolean cacheIsStale) {
			deleteImageFile();

			activity.finish();

			// Sign-up goes on to the welcome screen; an update instead refreshes the current user
			// in AppState from the server after the upload.
			if (isSignUp) {
				((AuthenticatedActivity) activity).getHelper().openWelcome(null);
			} else {
				UiThreadCallback callback = new UiThreadCallback(new JsonCallback() {
					@Override
					public void onSuccess(JSONObject json, boolean fromCache, boolean cacheIsStale) {
						UserDesc user = UserDesc.fromJson(json);
						if (user != null) {
							AppState.setCurrentUser(user);
						}
					}
				});
				ServerApi.fetchCurrentUser(callback, false);
			}
		}

		@Override
		public void onError(Throwable e, int l, String s) {
			deleteImageFile();
			activity.finish();
		}

		@Override
		public void onFinish() {
			activity.finish();
			if (isSignUp) {
				((AuthenticatedActivity) activity).getHelper().openWelcome(null);
			}
		}

		private void deleteImageFile() {
			if (deleteOnFinish && imageFile != null) {
				imageFile.delete();
			}
		}
	}
}

package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welsazo.android.api.AppConfig;
import com.welsazo.android.api.Dialogs;
import com.welsazo.android.common.util.FileUtils;
import com.welsazo.android.common.util.ImageUtil;
import com.welsazo.android.common.util.StringUtil;
import com.welsazo.android.streamzoo.model.GroupDesc;
import com.welsazo.android.streamzoo.model.ItemDesc;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where the user describes captured media, picks share targets and location, then starts a
 * background upload. Input arrives as intent extras.
 */
public class AddItem extends VLSBaseActivity {
	/** Maximum allowable description length. */
	private final int maxLength = AppConfig.getMaxDescriptionLength();

	/** Active activity. */
	private Activity activity = this;
	/** Text view holding number of characters remaining. */
	private TextView charCountView;
	/** Size of file (in bytes) being uploaded. */
	private long fileSize = 0;

	/** Origin of media. */
	private int mediaOrigin;
	/** Media ID. */
	private String mediaId;
	/** Temporary compressed file. */
	private File compressedFile;
	/** User input file being compressed. */
	private File mediaFile;
	/** Selected file location. */
	private String filePath;
	/** Mime type of the selected file. */
	private String mimeType;
	/** Item type. */
	private String itemType;
	/** Captured media latitude. */
	private Double latitude;
	/** Captured media longitude. */
	private Double longitude;
	/** Delete input file on exit? */
	private boolean deleteOnExit = false;

	/** Source of the media. */
	private int source;
	/** Group the item goes to, as the collage screen hands it on; null: no group. */
	private GroupDesc group;
	/** Filter applied to input media by user. */
	private String filter;
	/** Border applied to input media by user. */
	private String border;
	/** Tilt shift applied to input media by user. */
	private String tiltShift;
	/** HSBC adjustment applied to input media by user. */
	private String hsbc;
	/** Uploaded image rotation. */
	private int rotation;
	/** Action type. */
	private String action;
	/** Item description. */
	private String description;
	/** Comma separated list of share targets. */
	private String shareTargets = "";
	/** Time associated with the media. */
	private String time = "";

	/** Text field for item description. */
	private AtHashMultiAutoCompleteTextView descriptionInput;
	/** Button for linking to facebook. */
	private ToggleButton facebookButton;
	/** Button for linking to twitter. */
	private ToggleButton twitterButton;
	/** Button for linking to tumblr. */
	private ToggleButton tumblrButton;
	/** Button for including location. */
	private CheckedTextView useLocationBox;

	/** Container for suggested target tags. @see {@link AddItem#populateCandidates(Activity,
	 * LinearLayout, EditText, JSONArray)} */
	private LinearLayout candidatesView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.additem);
		super.onCreate(savedInstanceState);
		dismissMenu();

		final AddItem self = this;

		//Map intent parameters
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Every extra key is the package name followed by the field name, so senders must
			// build keys the same way.
			String packageName = getPackageName();
			mediaOrigin = extras.getInt(packageName + "mediaOrigin");
			mediaId = extras.getString(packageName + "mediaId");
			filePath = extras.getString(packageName + "filePath");
			mimeType = extras.getString(packageName + "mimeType");
			itemType = extras.getString(packageName + "itemType");
			// getDouble yields 0.0 for a missing key, so absent coordinates read as 0.0, which
			// later disables the location box.
			latitude = extras.getDouble(packageName + "latitude");
			longitude = extras.getDouble(packageName + "longitude");
			time = extras.getString(packageName + "time");
			description = extras.getString(packageName + "description");
			source = extras.getInt(packageName + "source");
			deleteOnExit = extras.getBoolean(packageName + "deleteInputFileOnExit");
			filter = extras.getString(packageName + "filter");
			border = extras.getString(packageName + "border");
			tiltShift = extras.getString(packageName + "tiltShift");
			hsbc = extras.getString(packageName + "hsbc");
			rotation = extras.getInt(packageName + "rotation", 0);
			group = extras.getParcelable(packageName + "groupsToAddTo");
		}

		mediaFile = new File(filePath);
		// A missing or empty file shows an error dialog whose runnable calls finish(); the setup
		// below still runs while the dialog is up.
		if (!mediaFile.exists() || mediaFile.length() == 0) {
			Dialogs.createDialogFromResource(this, android.R.drawable.ic_dialog_alert,
					R.string.error_processing_file, new Runnable() {
						@Override
						public void run() {
							self.finish();
						}
					}
			).show();
		}

		//For sources 3 and 4, use the session coordinates for upload.
		if (source == 3 || source == 4) {
			latitude = NavigationHelper.getSessionFirstValue();
			longitude = NavigationHelper.getSessionSecondValue();
		}

		//Display character counter text view.
		charCountView = (TextView) findViewById(R.id.charLeft);
		//Description input field.
		descriptionInput = (AtHashMultiAutoCompleteTextView) findViewById(R.id.description);
		if (StringUtil.isNotBlank(description)) {
			descriptionInput.setText(description);
		}
		descriptionInput.setRawInputType(InputType.TYPE_CLASS_TEXT |
				InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		// Shows the remaining characters: with maxLength 140 and a 20-character prefill it shows
		// 120. The value goes negative once the text is longer than maxLength.
		if (charCountView != null) {
			charCountView.setText(getString(R.string.char_left,
					maxLength - descriptionInput.getText().length()));
		}
		// Only afterTextChanged does work; the other two methods are required by the interface.
		descriptionInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
			}

			@Override
			public void beforeTextChanged(final CharSequence s, final int start,
					final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				if (charCountView != null) {
					charCountView.setText(getString(R.string.char_left,
							maxLength - descriptionInput.getText().length()));
				}
			}
		});

		//Share button.
		View buttonIv = getHelper().showNextButton(R.string.add);
		if (buttonIv != null) {
			buttonIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The text is trimmed before the check, so surrounding spaces neither count
					// toward it nor get uploaded.
					description = descriptionInput.getText().toString().trim();
					if (AppState.hasText(description)) {
						upload();
					} else {
						Dialogs.createDialogFromResource(
								activity,
								android.R.drawable.ic_dialog_alert,
								R.string.have_to_enter_description,
								null).show();
					}
				}
			});
		}

		//Append @ symbol to description input field.
		Button atSymbolBtn = (Button) findViewById(R.id.atSymbol);
		if (atSymbolBtn != null) {
			atSymbolBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					descriptionInput.insertText("@");
				}
			});
		}

		//Append # symbol to description input field.
		Button hashSymbolBtn = (Button) findViewById(R.id.hashSymbol);
		if (hashSymbolBtn != null) {
			hashSymbolBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					descriptionInput.insertText("#");
				}
			});
		}

		//Initialize required views.
		candidatesView = (LinearLayout) findViewById(R.id.candidatesView1);

		//Fetch suggested tags from API.
		if (AppState.isLoggedIn()) {
			// The row is cleared and refilled from the "mine" array of each response.
			ApiCallback jsonCallback = new UiThreadCallback(new JsonCallback() {
				@Override
				public void onResponse(final JSONObject json,
						final boolean fromCache, final boolean cacheIsStale) {
					candidatesView.removeAllViews();
					populateCandidates(activity, candidatesView, descriptionInput, null);
					try {
						// optString gives an empty string for a missing key, which does not parse;
						// the JSONException is swallowed and the row stays empty.
						JSONArray hashtags = new JSONArray(json.optString("mine"));
						populateCandidates(activity, candidatesView, descriptionInput, hashtags);
					} catch (JSONException e) { //NOPMD
						//Ignore
					}
				}
			});
			// Ten hints match the ten-button cap in populateCandidates. The coordinates are sent
			// after the session override for sources 3 and 4.
			ServerApi.fetchStreamHints(10, latitude, longitude, time, jsonCallback);
		}

		//Share to facebook button.
		facebookButton = (ToggleButton) findViewById(R.id.facebookShare);
		if (facebookButton != null) {
			// ToggleButton flips itself before calling this listener, so toggle() restores the
			// pre-click state and shareToFacebook decides the final state. The twitter and tumblr
			// buttons work the same way.
			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					((ToggleButton) v).toggle();
					shareToFacebook(v.getId());
				}
			});
		}

		//Share button to twitter.
		twitterButton = (ToggleButton) findViewById(R.id.twitterShare);
		if (twitterButton != null) {
			twitterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					((ToggleButton) v).toggle();
					shareToTwitter(v.getId());
				}
			});
		}

		//Share button to tumblr.
		tumblrButton = (ToggleButton) findViewById(R.id.tumblrShare);
		if (tumblrButton != null) {
			tumblrButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					((ToggleButton) v).toggle();
					shareToTumblr(v.getId());
				}
			});
		}

		//Use location checkbox.
		useLocationBox = (CheckedTextView) findViewById(R.id.useLocation);
		//Enable checkbox only when coordinates are set.
		if (latitude != 0.0 && longitude != 0.0) {
			// Reached only when both coordinates are non-zero. The box starts unchecked either
			// way, so location is dropped unless the user opts in, because upload() zeroes
			// unchecked coordinates.
			useLocationBox.setChecked(false);
			useLocationBox.setEnabled(true);
			useLocationBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					useLocationBox.setChecked(!useLocationBox.isChecked());
				}
			});
		} else {
			useLocationBox.setChecked(false);
			useLocationBox.setEnabled(false);
		}
	}

	/**
	 * Share activity to twitter.
	 *
	 * @param source ID of the view from which the event originated.
	 */
	public void shareToTwitter(final int source) {
		// Unchecking never needs a linked account. Checking is allowed only when twitter is
		// linked; otherwise linking starts and the button stays unchecked.
		if (twitterButton.isChecked() || AppState.isTwitterLinked()) {
			twitterButton.setChecked(!twitterButton.isChecked());
		} else {
			getHelper().linkTwitter(source);
		}
	}

	/**
	 * Share activity to tumblr.
	 *
	 * @param source ID of the view from which the event originated.
	 */
	public void shareToTumblr(final int source) {
		// Same rule as twitter: checking requires a linked tumblr account, otherwise linkAlternate
		// starts.
		if (tumblrButton.isChecked() || AppState.isTumblrLinked()) {
			tumblrButton.setChecked(!tumblrButton.isChecked());
		} else {
			getHelper().linkAlternate(source);
		}
	}

	/**
	 * Share activity to facebook.
	 *
	 * @param source ID of the view from which the event originated.
	 */
	public void shareToFacebook(final int source) {
		// Same rule as twitter: checking requires a linked facebook account, otherwise linking
		// starts.
		if (facebookButton.isChecked() || AppState.isFacebookLinked()) {
			facebookButton.setChecked(!facebookButton.isChecked());
		} else {
			getHelper().linkFacebook(source);
		}
	}

	/** Called by the helper once a link started from a share toggle succeeds. */
	@Override
	public void onProgress(final int source) {
		if (source == R.id.twitterShare) {
			shareToTwitter(source);
		} else if (source == R.id.tumblrShare) {
			shareToTumblr(source);
		} else {
			shareToFacebook(source);
		}
	}

	@Override
	public void onResume() {
		refreshContent();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Begin uploading media file to API servers.
	 */
	public void upload() {
		action = "P";
		shareTargets = "";

		// Targets are joined in a fixed order, e.g. only twitter and tumblr checked gives
		// "twitter,tumblr".
		if (facebookButton != null && facebookButton.isChecked()) {
			shareTargets = "facebook";
		}
		if (twitterButton != null && twitterButton.isChecked()) {
			if (StringUtil.isBlank(shareTargets)) {
				shareTargets = "twitter";
			} else {
				shareTargets += ",twitter";
			}
		}
		if (tumblrButton != null && tumblrButton.isChecked()) {
			if (StringUtil.isBlank(shareTargets)) {
				shareTargets = "tumblr";
			} else {
				shareTargets += ",tumblr";
			}
		}
		//Do not use location.
		if (useLocationBox != null && !useLocationBox.isChecked()) {
			// 0/0 is the "no location" value, the same one onCreate tests before enabling the box.
			latitude = 0D;
			longitude = 0D;
		}

		Toast.makeText(this, R.string.uploading_file_in_background, Toast.LENGTH_LONG).show();

		//Upload media in background.

		// Scaling and the upload call run on a new thread so file I/O stays off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				fileSize = mediaFile.length();

				int maxCellWidth = AppConfig.getLargeImageWidth();
				// A scaled JPEG is made only when mimeType passes ItemDesc.isValidId and a
				// positive width is configured; otherwise the original file is uploaded.
				if (ItemDesc.isValidId(mimeType) && maxCellWidth > 0) { //NOPMD
					compressedFile = FileUtils.createTempFile(activity, "jpg");
					boolean success = compressedFile != null
							&& ImageUtil.saveScaledImage(filePath, maxCellWidth,
							rotation, compressedFile.getAbsolutePath());
					// If temp file creation or scaling fails, filePath keeps the original path and
					// the upload goes ahead unscaled.
					if (success && compressedFile != null) {
						filePath = compressedFile.getAbsolutePath();
						fileSize = compressedFile.length();
					}
				}

				ApiCallback callback = new UploadCallback(compressedFile, mediaFile, deleteOnExit);
				ServerApi.uploadItem(description, action, filePath,
						mimeType, itemType, latitude, longitude, shareTargets,
						filter, border, tiltShift, hsbc, group != null ? group.getGroupKey() : null, callback);
			}
		}).start();
	}

	/**
	 * Callback executed upon upload completion.
	 */
	private static final class UploadCallback implements ApiCallback {

		/** Temporary resized media file. */
		private File file;
		/** Original media file. */
		private File originalFile;
		/** Should original media file be deleted upon completion? */
		private boolean deleteOriginal;

		/**
		 * Create a new upload callback.
		 *
		 * @param f The temporary file, likely a copy of the original.
		 * @param originalFilePath The original media capture.
		 * @param deleteInputFileOnExit Should original media capture be deleted?
		 */
		public UploadCallback(final File f, final File originalFilePath,
				final boolean deleteInputFileOnExit) {
			// The callback is static and holds no activity reference; it reaches the screen
			// through AppState.getCurrentActivity().
			this.file = f;
			this.originalFile = originalFilePath;
			this.deleteOriginal = deleteInputFileOnExit;
		}

		@Override
		public void onSuccess(final JSONObject json, final boolean fromCache,
				final boolean cacheIsStale) {
			// Files are deleted and caches touched only for a non-null response.
			if (json != null) {
				deleteFiles();
				//Invalidate user streams/items preferences.
				PreferencesCache.removeUserPreference(ServerApi.getUserStreamsUrl(
						AppState.getUserId()));
				// Cached entries for the user's streams and items URLs are removed so the cache
				// does not serve those lists as they were before the upload.
				PreferencesCache.removeUserPreference(ServerApi.getUserItemsUrl(
						AppState.getUserId()));

				//Increment the number of uploads for the Rateus dialog.
				PreferencesCache.setAppPreference("rateusNumUploads",
						PreferencesCache.getLongPreference("rateusNumUploads") + 1L);
			}
		}

		@Override
		public void onFailure(final Throwable error, final int statusCode, final String message) {
			// Files are also deleted on failure, so with deleteOnExit set the original cannot be
			// retried from this path.
			deleteFiles();
			Dialogs.createDialog(AppState.getCurrentActivity(),
					android.R.drawable.ic_dialog_alert, message, null).show();
		}

		/**
		 * Delete files used to store temporary and original media presumably being uploaded.
		 */
		private void deleteFiles() {
			// file is the temp copy. The original is deleted only when the deleteInputFileOnExit
			// extra was true.
			if (file != null) {
				file.delete();
			}
			if (deleteOriginal && originalFile != null) {
				originalFile.delete();
			}
		}

		@Override
		public void onFinish() {
			// Sets RESULT_OK on, and closes, whatever activity AppState reports at this point.
			AppState.getCurrentActivity().setResult(RESULT_OK);
			AppState.getCurrentActivity().finish();
		}

	}

	/**
	 * Add hashtag buttons to the layout; clicking one inserts its tag into the text field.
	 *
	 * @param items Tags to show; at most 10 are used.
	 * @param currentEditText Text field receiving the chosen tag.
	 */
	public static void populateCandidates(Activity activity,
			LinearLayout candidatesView, final EditText currentEditText, final JSONArray items) { //NOPMD
		// Null items count as length 0, so no buttons are added.
		int len;
		if (items != null) {
			len = items.length();
		} else {
			len = 0;
		}
		// At most the first 10 entries are looked at. Blank entries and entries that throw on
		// getString are skipped, but they still use up one of the 10 slots.
		for (int i = 0; i < len
				&& i < 10; i++) {
			try {
				String candidateName = items.getString(i);
				if (StringUtil.isNotBlank(candidateName)) {
					candidateName = "#" + candidateName;
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					params2.setMargins(5, 2, 5, 5);

					View vi = activity.getLayoutInflater().inflate(
							R.layout.candidatecell, null);

					Button candidateButton = (Button) vi.findViewById(R.id.btn);
					candidateButton.setFocusable(true);
					candidateButton.setText(candidateName);
					candidateButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(final View arg0) {
							// Selection ends are ordered with min/max because start can lie past
							// end after a backward selection. The tag replaces the selection, or
							// is inserted at the cursor.
							int start = currentEditText.getSelectionStart();
							int end = currentEditText.getSelectionEnd();
							String s = "" + ((Button) arg0).getText();
							if (!"#".equals(s)) {
								s += " ";
							}
							// A space is prefixed when the character before the cursor is not
							// a space, so "hi|" becomes "hi #cat ".
							if (start > 0 && currentEditText.getText().charAt(start - 1)
									!= ' ') {
								s = " " + s;
							}
							// The whole current text plus the tag, with any prefixed space, must
							// fit: with max 140 and 135 characters, "#cat " (5) is inserted but
							// "#cats " (6) is ignored without notice.
							if (currentEditText.getText().length() + s.length() <=
									AppConfig.getMaxDescriptionLength()) {
								currentEditText
										.getText()
										.replace(Math.min(start, end),
												Math.max(start, end), s);
							}
						}
					});
					candidatesView.addView(vi);
				}
			} catch (JSONException e) { //NOPMD
				//Ignore
			}
		}
	}
}

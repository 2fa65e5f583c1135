/*
 * Screen that creates a new group or edits an existing one, depending on a flag in the restored
 * state bundle. onCreate picks the mode, fills the inputs from the group when editing, and wires
 * the action button to saveGroup. saveGroup validates the trimmed text and shows progress. Create
 * mode then makes a single createGroup call. Edit mode runs a callback chain, updateGroupInfo then
 * uploadCoverImage then uploadProfileImage then finishWithResult, where each step starts from the
 * previous step's callback. Picked images are written to temp files whose paths are kept in
 * fields, shown again in onActivityResult and deleted in onDestroy.
 */
package com.welsazo.android.streamzoo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.api.Dialogs;
import com.welsazo.android.api.AppConfig;
import com.welsazo.android.core.AppSettings;
import com.welsazo.android.helpers.SpanTextHelper;
import com.welsazo.android.common.util.ImageUtil;
import com.welsazo.android.common.util.StreamCloser;
import com.welsazo.android.streamzoo.model.GroupDesc;

import java.io.File;

import org.json.JSONObject;

/**
 * Activity to create a group and edit group info.
 */
public class CreateEditGroupInfo extends VLSBaseFragmentActivity {

    private AtHashMultiAutoCompleteTextView groupNameInput;
    private AtHashMultiAutoCompleteTextView descriptionInput;
    private TextView privacyMessage;
    private CheckedTextView privacyCheck;
    /**
     * In edit mode this starts as the group's stored name; saveGroup then overwrites it with the
     * trimmed input that updateGroup or createGroup sends.
     */
    private String groupName;
    private String groupDescription;
    /**
     * Read only in edit mode; the values "edit_cover_image" and "edit_profile_image" make the
     * screen open the matching image picker right after it is created.
     */
    private String purpose = null;
    /**
     * Temp file path created lazily on the first profile pick and reused for later picks, so a new
     * pick overwrites the same file; hasChanges counts it as a change while the file is present,
     * and onDestroy deletes it.
     */
    private String profileImagePath = null;
    private String coverImagePath = null;
    private ImageView profileImageView = null;
    private ImageView coverImageView = null;

    /**
     * Stays false unless the bundle sets IS_EDIT_GROUP_MODE; every branch between create and edit
     * behaviour reads this field.
     */
    private boolean editMode = false;
    /**
     * Whenever onCreate gets past the edit-mode check with editMode true, this is non-null; the
     * edit paths read it without checking again.
     */
    private GroupDesc group = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_edit_group_info);
        // The login check runs after the layout is set, and returning here leaves every listener
        // unwired.
        if (!AppState.isLoggedIn()) {
            finish();
            return;
        }

        Bundle bundle = restoreDelegateState(savedInstanceState);

        // A null bundle leaves the screen in create mode, with no group and no purpose.
        if (bundle != null) {
            editMode = bundle.getBoolean("IS_EDIT_GROUP_MODE");
            if (editMode) {
                group = bundle.getParcelable("currGroup");
                // Edit mode cannot go on without a group, because the title, images, delete link
                // and update calls all read from it.
                if (group == null) {
                    finish();
                    return;
                }
                purpose = bundle.getString("purpose");
            }
        }

        getDelegate().setupActionBar();
        getDelegate().setupBackButton();
        getDelegate().setupHeader();

        getDelegate().setLayoutRoot(R.id.activityRoot);

        if (editMode) {
            getDelegate().setHeaderTitleResource(R.string.edit_group);
        } else {
            getDelegate().setHeaderTitleResource(R.string.create_group);
        }

        ViewGroup layoutContainer = (ViewGroup)findViewById(R.id.layoutContainer);
        if (layoutContainer != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)layoutContainer.getLayoutParams();
            // Create mode applies the dimension-resource margins, while edit mode clears them to
            // zero; the container is made visible either way.
            if (!editMode) {
                params.setMargins(getResources().getDimensionPixelSize(R.dimen.layout_container_margin_left),
                        getResources().getDimensionPixelSize(R.dimen.login_layout_container_margin_top),
                        getResources().getDimensionPixelSize(R.dimen.layout_container_margin_right),
                        getResources().getDimensionPixelSize(R.dimen.login_layout_container_margin_bottom));
            } else {
                params.setMargins(0, 0, 0, 0);
            }
            layoutContainer.setLayoutParams(params);
            layoutContainer.setVisibility(View.VISIBLE);
        }

        groupNameInput = (AtHashMultiAutoCompleteTextView)findViewById(R.id.group_name);
        descriptionInput = (AtHashMultiAutoCompleteTextView)findViewById(R.id.description);
        privacyCheck = (CheckedTextView)findViewById(R.id.privacySetting);
        privacyMessage = (TextView)findViewById(R.id.privacyMessage);
        profileImageView = (ImageView)findViewById(R.id.profileImage);
        coverImageView = (ImageView)findViewById(R.id.coverImage);

        // Without the name, description or privacy views the form cannot work, so the screen
        // finishes instead of wiring anything.
        if (groupNameInput == null || descriptionInput == null || privacyCheck == null) {
            finish();
        } else {
            SpanTextHelper.setupMentions(descriptionInput);

            getDelegate().getKeyboardHelper().showKeyboard(activity, groupNameInput, 0);

            // In create mode both values are still null on a fresh start, so the inputs stay
            // empty.
            if (editMode && group != null) {
                groupName = group.getName();
                groupDescription = group.getDescription();
            }

            if (groupName != null) {
                groupNameInput.setText(groupName);
            }

            if (groupDescription != null) {
                descriptionInput.setText(groupDescription);
            }

            Button actionButton;
            if (editMode) {
                actionButton = (Button) getDelegate().showNextButton(R.string.save);
            } else {
                actionButton = (Button) getDelegate().showNextButton(0);
            }
            // A null button leaves no way to save from the header; back-press saving through the
            // exit dialog still calls saveGroup.
            if (actionButton != null) {
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveGroup();
                    }
                });
            }

            // The privacy controls are hidden in edit mode, but the checkbox is still set from
            // group.isPrivate(), so hasTextChanges does not see a privacy difference unless the
            // state changes.
            if (editMode) {
                privacyCheck.setVisibility(View.GONE);
                privacyMessage.setVisibility(View.GONE);

                profileImageView.setVisibility(View.VISIBLE);
                getSupportHelper().load(group.getProfilePhotoUrl(), activity, profileImageView, R.drawable.default_thumb_avatar);
                profileImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        pickProfileImage();
                    }
                });
                coverImageView.setVisibility(View.VISIBLE);
                getSupportHelper().load(group.getCoverPhotoUrl(), activity, coverImageView, R.drawable.default_thumb_avatar);
                coverImageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        pickCoverImage();
                    }
                });
                privacyCheck.setChecked(group.isPrivate());
            } else {
                privacyCheck.setVisibility(View.VISIBLE);
                privacyMessage.setVisibility(View.VISIBLE);

                profileImageView.setVisibility(View.GONE);
                coverImageView.setVisibility(View.GONE);
                // Create mode starts unchecked, so createGroup sends false unless the user taps
                // the row.
                privacyCheck.setChecked(false);
            }

            // The row is flipped by hand on each click, and createGroup and hasTextChanges read
            // the resulting checked state.
            privacyCheck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    privacyCheck.setChecked(!privacyCheck.isChecked());
                }
            });
            TextView deleteGroup = (TextView)findViewById(R.id.deleteGroup);
            if (deleteGroup != null) {
                // The delete link appears only in edit mode for a group whose canDelete() is true;
                // it opens SimpleWebView with request code 52, and onActivityResult refreshes and
                // closes on that code.
                if (editMode) {
                    if (group.canDelete()) {
                        deleteGroup.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent2 = new Intent(activity, SimpleWebView.class);
                                intent2.putExtra(getPackageName() + "purpose", "deleteGroup");
                                intent2.putExtra(getPackageName() + "actionCode", 52);
                                //delete the desired group. the group key must be sent as a parameter.
                                intent2.putExtra(getPackageName() + "groupKey", group.getGroupKey());
                                startActivityForResult(intent2, 52);
                            }
                        });
                        deleteGroup.setVisibility(View.VISIBLE);
                    } else {
                        deleteGroup.setVisibility(View.GONE);
                    }
                } else {
                    deleteGroup.setVisibility(View.GONE);
                }
            }
        }

        // Posting with a 50 ms delay runs the picker after onCreate has returned instead of inside
        // it; when purpose names the cover, only the cover picker opens, not the profile one.
        coverImageView.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (editMode) {
                    if (isEditCoverImage()) {
                        pickCoverImage();
                    } else if(isEditProfileImage()) {
                        pickProfileImage();
                    }
                }
            }
        }, 50);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both temp image files are removed whether or not they were uploaded; any exception is
        // swallowed so destruction always completes.
        try {
            if (profileImagePath != null) {
                new File(profileImagePath).delete();
            }
            if (coverImagePath != null) {
                new File(coverImagePath).delete();
            }
        } catch(Exception e) {

        }
    }

    /**
     * Used only by the edit-mode exit check; a picked cover or profile file that is present counts
     * as a change even if the text matches.
     */
    private boolean hasChanges() {
        return hasTextChanges()
                || StreamCloser.isFilePresent(coverImagePath)
                || StreamCloser.isFilePresent(profileImagePath);
    }

    /**
     * Always false in create mode because group is null. Input is trimmed before comparing, so a
     * stored name "Cats" and typed " Cats " count as unchanged.
     */
    private boolean hasTextChanges() {
        return group != null &&
                (!group.getName().equals(groupNameInput.getText().toString().trim())
                        || !group.getDescription().equals(descriptionInput.getText().toString().trim())
                        || group.isPrivate() != privacyCheck.isChecked());
    }

    private void showExitDialog() {
        getDelegate().getKeyboardHelper().setMode(0);
        // With unsaved edits the dialog offers save, which runs the full saveGroup chain, or
        // cancel, which finishes and drops the edits; in every other case the screen closes at
        // once.
        if (editMode && hasChanges()) {
            getDelegate().showConfirmDialog(R.string.save_changes, R.string.save, R.string.cancel, new Runnable() {

                @Override
                public void run() {
                    saveGroup();
                }
            }, new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            }, null);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the delegate reports busy, so the screen is not closed in
        // the middle of a save chain.
        if (!getDelegate().isBusy()) {
            showExitDialog();
        }
    }

    /**
     * Called both from the header button and from the exit dialog's save action; a failed check
     * returns before progress is shown, so nothing needs hiding.
     */
    public void saveGroup() {
        //validate the entered info.
        groupName = groupNameInput.getText().toString().trim();
        groupDescription = descriptionInput.getText().toString().trim();

        if (!AppState.isValidGroupName(groupName)) {
            Dialogs.showToast(activity, R.string.need_valid_groupname);
            return;
        }

        if (!AppState.isValidDescription(groupDescription)) {
            String message = getString(R.string.need_valid_group_desc,
                    AppConfig.getMaxDescriptionLength());
            Dialogs.showMessage(activity, message);
            return;
        }

        getDelegate().getKeyboardHelper().setMode(0);
        // Progress stays up until a failure callback hides it or the screen finishes at the end of
        // the chain.
        getDelegate().showProgress(R.string.processing);

        if (editMode) {
            updateGroupInfo();
        } else {
            createGroup();
        }
    }

    /**
     * Final step of every edit chain, reached whether the image uploads succeeded or not. The
     * group is re-read after its cache entry for the key is cleared, then broadcast under the
     * package-prefixed "group" key.
     */
    private void finishWithResult() {
        if (editMode) {
            // Broadcast the refreshed group so other screens pick up the changes.
            GroupApi.clearGroupCache(group.getGroupKey());
            GroupDesc freshGroup = GroupApi.getGroup(group.getGroupKey(), false);
            Bundle args = new Bundle();
            args.putParcelable(getPackageName() + "group", freshGroup);
            getDelegate().broadcastAction("com.welsazo.android.streamzoo.user.group.info.changed", args);
        }
        finish();
    }

    /**
     * Last upload step. Success and failure both end in finishWithResult, so a failed profile
     * upload closes the screen without any error shown; with no profile file present it finishes
     * directly.
     */
    public void uploadProfileImage() {
        if (StreamCloser.isFilePresent(profileImagePath)) {
            ApiRequest request = new ApiRequest(new ApiCallback(){

                @Override
                public void onSuccess(JSONObject result, boolean fromCache, boolean cacheIsStale) {
                    finishWithResult();
                }

                @Override
                public void onFailure(String error, Throwable throwable, int code, String jsonError) {
                    finishWithResult();
                }
            });
            GroupApi.uploadProfile(group.getGroupKey(), profileImagePath, "image/jpeg", request);
        } else {
            finishWithResult();
        }
    }

    /**
     * Middle step of the edit chain. Both outcomes of the cover upload go on to the profile
     * upload, so a cover failure does not stop the chain.
     */
    public void uploadCoverImage() {
        if (StreamCloser.isFilePresent(coverImagePath)) {
            ApiRequest request = new ApiRequest(new ApiCallback(){

                @Override
                public void onSuccess(JSONObject result, boolean fromCache, boolean cacheIsStale) {
                    uploadProfileImage();
                }

                @Override
                public void onFailure(String error, Throwable throwable, int code, String jsonError) {
                    uploadProfileImage();
                }
            });
            GroupApi.uploadCover(group.getGroupKey(), coverImagePath, "image/jpeg", request);
        } else {
            uploadProfileImage();
        }
    }

    /**
     * First step of the edit chain. Name and description are sent only when hasTextChanges reports
     * a difference. A failed update hides progress, shows the error and leaves the screen open
     * with no image uploads; a successful update or no text change goes on to the cover upload.
     */
    public void updateGroupInfo() {
        if (hasTextChanges()) {
            ApiRequest request = new ApiRequest(new ApiCallback(){

                @Override
                public void onSuccess(JSONObject result, boolean fromCache, boolean cacheIsStale) {
                    uploadCoverImage();
                }

                @Override
                public void onFailure(String error, Throwable throwable, int code, String jsonError) {
                    getDelegate().hideProgress();
                    getDelegate().showError(jsonError);
                }
            });
            GroupApi.updateGroup(group.getGroupKey(), groupName, groupDescription, request);
        } else {
            uploadCoverImage();
        }
    }

    /**
     * Create-mode counterpart of the edit chain: one request, with the privacy choice read at call
     * time.
     */
    private void createGroup() {
        boolean isPrivate = privacyCheck != null && privacyCheck.isChecked();

        ApiRequest request = new ApiRequest(new ApiCallback(){

            @Override
            public void onSuccess(JSONObject result, boolean fromCache, boolean cacheIsStale) {
                getDelegate().hideProgress();
                getDelegate().onGroupCreated();
                // This local group is built from the response and is separate from the group
                // field, which is null in create mode; the args ask the next screen for
                // invite-members mode.
                GroupDesc group = GroupDesc.fromJson(result);
                Bundle args = new Bundle();
                args.putString(getPackageName() + InviteToGroup.nextActivityKey,
                        InviteToGroup.inviteMembersMode);
                getDelegate().notifyGroupChanged(group, args);
                finish();
            }

            @Override
            public void onFailure(String error, Throwable throwable, int code, String jsonError) {
                // On failure the screen stays open with the inputs intact, so the user can retry
                // through saveGroup.
                getDelegate().hideProgress();
                getDelegate().showError(jsonError);
            }
        });
        GroupApi.createGroup(groupName, groupDescription, isPrivate, request);
    }

    /**
     * The temp file is made once and handed to AcquireMedia as the output path. The cover uses the
     * 3x1 crop and the settings' max image size, and request code 20 is matched in
     * onActivityResult.
     */
    public void pickCoverImage() {
        if (coverImagePath == null) {
            coverImagePath = StreamCloser.createTempFile(activity);
        }

        Intent intent = new Intent(activity, AcquireMedia.class);
        intent.putExtra("mediaFilePath", coverImagePath);
        intent.putExtra("cropName", "Crop_3x1");
        intent.putExtra("maxImageSize", AppSettings.getMaxImageSize());
        getDelegate().startForResult(intent, 20);
    }

    /**
     * Same flow as the cover picker, but with the 1x1 crop, a 300 size limit and request code 10.
     */
    public void pickProfileImage() {
        if (profileImagePath == null) {
            profileImagePath = StreamCloser.createTempFile(activity);
        }

        Intent intent = new Intent(activity, AcquireMedia.class);
        intent.putExtra("mediaFilePath", profileImagePath);
        intent.putExtra("cropName", "Crop_1x1");
        intent.putExtra("maxImageSize", 300);
        getDelegate().startForResult(intent, 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only RESULT_OK results are handled, so a cancelled pick leaves the image view
            // unchanged.
            if (resultCode == RESULT_OK) {
                if (requestCode == 10) {
                    // The bitmap is decoded with the same 300 limit the picker was given, so the
                    // preview matches the file that will be uploaded.
                    profileImageView.setImageBitmap(ImageUtil.decodeSampledBitmap(profileImagePath, 300, 0, false));
                } else if (requestCode == 20) {
                    coverImageView.setImageBitmap(ImageUtil.decodeSampledBitmap(coverImagePath, AppSettings.getMaxImageSize(), 0, false));
                } else if (requestCode == 52) {
                    getDelegate().refreshAfterDelete();
                    finish();
                } else {
                    // Any other request code is passed to the base class, and this screen then
                    // finishes.
                    super.onActivityResult(requestCode, resultCode, data);
                    finish();
                }
            }
        } catch (Exception ex) {

        }
    }

    private boolean isEditCoverImage() {
        // The literal comes first in the comparison, so a null purpose simply gives false.
        return "edit_cover_image".equals(purpose);
    }

    private boolean isEditProfileImage() {
        return "edit_profile_image".equals(purpose);
    }
}

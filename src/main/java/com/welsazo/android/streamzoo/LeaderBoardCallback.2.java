package com.welsazo.android.streamzoo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.streamzoo.model.UserDesc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LeaderBoardCallback extends JsonCallback {

        private Welcome welcomeActivity;

        LeaderBoardCallback (Welcome activity) {
            welcomeActivity = activity;
        }

        @Override
        public final void onResponse(JSONObject data, boolean success, boolean hasMoreItems) {
            final Welcome act = welcomeActivity;

            // Missing from the layout means the whole response is ignored.
            LinearLayout row = (LinearLayout) welcomeActivity.findViewById(R.id.leaderBoardRow);
            if (row != null) {
                // Cleared before the data checks, so an empty response leaves the row empty.
                row.removeAllViews();

                if (data == null || data.length() == 0) {
                    return;
                }

                JSONArray jsonUsers = null;
                try {
                    // Leaderboard and preview modes read the list under "users"; every other mode
                    // reads "leaders".
                    if (Session.isLeaderboardMode() || Session.isPreviewMode() ) {
                        jsonUsers = new JSONArray(data.optString("users"));
                    } else {
                        jsonUsers = new JSONArray(data.optString("leaders"));
                    }
                } catch (Exception e) {
                    // ignore
                }
                if (jsonUsers != null && jsonUsers.length() != 0) {
                    LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    try {
                        int numUsers = jsonUsers.length();

                        for (int i = 0; i < numUsers; i++) {
                            // At most 10 entries are read, indexes 0 to 9. Skipped null entries
                            // still count toward the limit.
                            if (i >= 10) {
                                break;
                            }

                            // A non-object entry throws and ends the loop; avatars added before it
                            // stay in the row.
                            JSONObject jsonStreamDesc = jsonUsers.getJSONObject(i);

                            UserDesc userDesc = UserDesc.fromJson(jsonStreamDesc);

                            if (userDesc != null) {
                                View cellView = inflater.inflate(R.layout.userphotocell, null);
                                LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                ImageView icon = (ImageView) cellView.findViewById(R.id.icon);
                                ImageLoader.getInstance(act).load(userDesc.getUserPhotoUrl(), act, icon, R.drawable.default_thumb_avatar);
                                icon.setOnClickListener(new Welcome.UserClickListener(act, userDesc));

                                row.addView(cellView);
                            }
                        }
                    } catch (JSONException e) {
                        // ignore
                    }
                }
            }

        }
    }

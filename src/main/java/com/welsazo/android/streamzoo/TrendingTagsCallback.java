/*
 * Fills the welcome screen's trending row with cells built from the "tags" field of a server
 * reply. Each cell shows a thumbnail, acts as a click target for that stream, and shows the tag
 * name with a "#" prefix. The cache flags are not used, and an activity whose layout lacks the row
 * is left untouched.
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.streamzoo.model.StreamDesc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TrendingTagsCallback extends JsonCallback {

        private Welcome welcomeActivity;

        TrendingTagsCallback (Welcome activity) {
            welcomeActivity = activity;
        }

        @Override
        public final void onResponse(JSONObject data, boolean fromCache, boolean cacheIsStale) {
            final Welcome act = welcomeActivity;

            LinearLayout row = (LinearLayout) welcomeActivity.findViewById(R.id.trendingStreamsRow);
            if (row != null) {
                // The row is cleared before the empty check, so an empty reply removes the cells
                // left from an earlier reply.
                row.removeAllViews();

                if (data == null || data.length() == 0) {
                     return;
                }

                JSONArray jsonStreams = null;
                try {
                    // "tags" is read as a string and parsed again as an array. A missing or
                    // malformed field leaves jsonStreams null, and the row stays empty.
                    jsonStreams = new JSONArray(data.optString("tags"));
                } catch (Exception e) {
                    // ignore
                }
                if (jsonStreams != null && jsonStreams.length() != 0) {
                    LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    try {
                        int iNumStreams = jsonStreams.length();

                        for (int i = 0; i < iNumStreams; i++) {
                            // At most ten entries are looked at. Entries that StreamDesc.fromJson
                            // rejects still use up one of the ten slots, so fewer than ten cells
                            // can appear.
                            if (i >= 10) {
                                break;
                            }
                            // A JSONException here ends the loop, but cells already added stay in
                            // the row.
                            JSONObject jsonStreamDesc = jsonStreams.getJSONObject(i);
                            StreamDesc streamDesc = StreamDesc.fromJson(jsonStreamDesc);

                            if (streamDesc != null) {
                                View cellView = inflater.inflate(R.layout.streamslistitem2, null);
                                TextView topText = (TextView) cellView.findViewById(R.id.topText);
                                ImageView icon = (ImageView) cellView.findViewById(R.id.icon);
                                ImageLoader.getInstance(act).load(streamDesc.getThumbUrl(), act, icon, R.drawable.default_thumb_content);
                                icon.setOnClickListener(new Welcome.StreamClickListener(act, streamDesc));
                                topText.setText("#" + streamDesc.getTagName());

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

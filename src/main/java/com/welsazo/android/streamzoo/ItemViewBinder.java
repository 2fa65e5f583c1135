/*
 * Fills an item detail screen from an ItemDesc: the medium thumbnail, the description, the creator
 * line and a stats line. Each view is looked up by id and filled only if the layout has it, so
 * screens that show a subset of these fields can share this binder.
 */
package com.welsazo.android.streamzoo;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.streamzoo.model.ItemDesc;

public final class ItemViewBinder {

    public static void bindItemView(final Activity activity, ImageLoader loader, ItemDesc itemDesc) {
        ImageView primaryIcon = (ImageView) activity.findViewById(R.id.primaryIcon);
        if (primaryIcon != null) {
            loader.load(itemDesc.getMediumThumbUrl(), activity, primaryIcon, R.drawable.default_thumb_content);
        }

        TextView itemDescEl = (TextView) activity.findViewById(R.id.itemDesc);
        if (itemDescEl != null) {
            itemDescEl.setText(itemDesc.getDescription());
        }

        TextView creatorEl = (TextView) activity.findViewById(R.id.itemCreator);
        if (creatorEl != null) {
            creatorEl.setText(AppState.formatString(activity, R.string.by_user, itemDesc.getCreatorName()));
        }

        TextView itemStats = (TextView) activity.findViewById(R.id.itemStats);
        if (itemStats != null) {
            // The item_stats format receives its arguments in the order comments, likes, points,
            // so the string resource's placeholders must follow that order.
            String likesLabel = AppState.formatString(activity, R.string.item_stats, itemDesc.getNumComments(), itemDesc.getNumLikes(), itemDesc.getPoints());
            itemStats.setText(likesLabel);
        }
    }
}

/*
 * A list adapter that fills one row per entry of the texts array from the icon-text item layout.
 * An icon is set only when an icons array is present, and the constructor leaves it null. The row
 * count comes from the texts array rather than from the adapter's own item storage.
 */
package com.welsazo.android.listing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsazo.android.streamzoo.R;

public final class IconTextAdapter extends ArrayAdapter
{
    private String[] texts;
    private Integer[] icons;

    private Activity context;
    private int layoutResId = 0;

    @SuppressWarnings({"unchecked"})
    public IconTextAdapter(
            Activity context,
            String[] texts)
    {
        super(context.getApplicationContext(), R.layout.simple_icon_text_listitem);
        this.context = context;
        this.texts = texts;
        this.icons = null;
        this.layoutResId = R.layout.simple_icon_text_listitem;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        View row = context.getLayoutInflater().inflate(layoutResId, null);

        TextView textView = (TextView) row.findViewById(R.id.listText);
        ImageView iconView = (ImageView) row.findViewById(R.id.listIcon);

        // The null and bounds checks leave a row's text or icon untouched when the arrays are
        // shorter than the row count.
        if (textView != null && texts != null && position < texts.length) {
            textView.setText(texts[position]);
        }

        if (iconView != null && icons != null && position < icons.length) {
            iconView.setImageResource(icons[position]);
        }

        return row;
    }

    public final int getCount() {
        // The count follows texts alone, so items added through the ArrayAdapter methods do not
        // change it.
        return texts.length;
    }
}

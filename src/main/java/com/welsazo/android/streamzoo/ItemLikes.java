/*
 * Lists the users who liked one item, taken from the currItem parcelable returned by
 * restoreExtras, under a header bound to that item. Once data is ready, setAutoLoad binds the
 * header view and requests the current page of liked users. The results are handled by a
 * FollowersCallback wrapped in a UiThreadCallback.
 */
package com.welsazo.android.streamzoo;

import android.os.Bundle;

import com.welsazo.android.api.ImageLoader;
import com.welsazo.android.streamzoo.model.ItemDesc;

public class ItemLikes extends UserListView {

    ItemDesc item;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.itemlikes);
        super.onCreate(savedInstanceState);
        Bundle extras = restoreExtras(savedInstanceState);
        if (extras != null) {
            item = (ItemDesc) extras.getParcelable("currItem");
        }
        advancePage();
    }

    private ApiCallback likesCallback = new UiThreadCallback(new FollowersCallback(this));

    @Override
    public final void advancePage() {
        super.advancePage();
    }

    @Override
    public void onResume() {
        super.onResume();
        setAutoLoad(autoLoad);
    }

    @Override
    public final void setAutoLoad(boolean purgeCache) {
        if (isDataReady()) {
            stopHelper();
            ImageLoader imageLoader = ImageLoader.getInstance(this);
            ItemViewBinder.bindItemView(this, imageLoader, item);
            ServerApi.fetchItemLikedUsers(item.getItemId(), getCurrentPage(), likesCallback, purgeCache);
        }
        super.setAutoLoad(purgeCache);
    }
}

/*
 * Hooks a crop handler calls to check the aspect lock and to report new transforms.
 */
package com.welsazo.android.crop;

public interface CropCallback {
    public boolean isAspectLocked();
    public void refresh();
    public void onTransformChanged(CropTransform transform);
}

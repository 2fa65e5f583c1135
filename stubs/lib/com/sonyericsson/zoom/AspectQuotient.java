// Stand-in for the Sony Ericsson zoom tutorial library (com.sonyericsson.zoom), which the code calls partly
// under obfuscated names; no registry here serves it. A small real pan and zoom of one image.
// AspectQuotient: (image width / height) / (view width / height) of one ImageZoomView, kept up to date
// by the view. The code reaches it only through ImageZoomView.a() and h.a(AspectQuotient).
package com.sonyericsson.zoom;

public class AspectQuotient {
    private float value = 1f;

    public float get() {
        return value;
    }

    void update(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
        if (viewWidth > 0 && viewHeight > 0 && contentWidth > 0 && contentHeight > 0) {
            value = (contentWidth / contentHeight) / (viewWidth / viewHeight);
        }
    }
}

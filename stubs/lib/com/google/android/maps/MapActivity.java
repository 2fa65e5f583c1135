// Stand-in for Google Maps v1 (Google APIs add-on maps.jar), which no registry here serves as a jar.
// The base activity of map screens; the subclass says whether a route is shown.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}

// Stand-in for the Amazon Maps SDK (a vendor download, served by no registry here).
// Only the base activity type is used by the code.
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
}

/*
 * Stand-in for the support library's activity, under the shrunk name that CordovaApp extends;
 * no registry serves that name. A plain android.app.Activity.
 */
package android.support.v7.a;

import android.app.Activity;

public class d extends Activity {
}

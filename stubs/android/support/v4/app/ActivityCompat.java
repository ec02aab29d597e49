// Stand-in for the support library's android.support.v4.app.ActivityCompat: runtime permission
// requests go to the framework Activity.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    protected ActivityCompat() {
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Passes any request code on; the support version first makes a FragmentActivity reject
        // codes above 16 bits.
        activity.requestPermissions(permissions, requestCode);
    }
}

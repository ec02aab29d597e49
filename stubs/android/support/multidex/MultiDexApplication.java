// Stand-in for the support library's android.support.multidex.MultiDexApplication: with a single
// class path there is nothing to install, so it is a plain Application.
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}

// Stand-in for the support library's android.support.v4.graphics.drawable.DrawableCompat:
// on API 23+ the framework Drawable tints itself, so wrap returns the drawable.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public final class DrawableCompat {
    private DrawableCompat() {
    }

    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}

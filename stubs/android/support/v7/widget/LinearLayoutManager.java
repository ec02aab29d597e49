// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: sets the
// orientation in which the RecyclerView stand-in stacks its item views.
package android.support.v7.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = LinearLayout.HORIZONTAL;
    public static final int VERTICAL = LinearLayout.VERTICAL;

    private int mOrientation = VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("invalid orientation:" + orientation);
        }
        mOrientation = orientation;
        // Only the LinearLayout orientation changes; unlike the support library, nothing scrolls
        // or recycles.
        if (mRecyclerView != null) mRecyclerView.setOrientation(orientation);
    }

    @Override
    void onAttachedToRecyclerView(RecyclerView view) {
        view.setOrientation(mOrientation);
    }
}

/*
 * Makes position 0 of a spinner's list a hint. The closed spinner shows the caller's defaultView
 * for it, while the open drop-down gives it a zero-height view that is GONE. Every other position
 * uses ArrayAdapter's simple_spinner_item rows. Each method checks the recycled view it is handed
 * so a hint view is not reused as an item row.
 */
package com.garlenex.fourSecure.models;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter whose first row is a hint: the spinner shows it with {@code defaultView},
 * and the drop-down leaves it out.
 */
public class HintBaseAdapter<T> extends ArrayAdapter<T> {
    /**
     * Marks the hidden placeholder so getDropDownView can spot it when the list offers it back for
     * reuse; compared by identity.
     */
    private static final Object HIDDEN_ROW_TAG = new Object();

    private final View mDefaultView;
    /**
     * Always 0, so the hint must be the first element of objects.
     */
    private final int mHiddenPosition = 0;

    public HintBaseAdapter(Context context, View defaultView, List<T> objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
        mDefaultView = defaultView;
    }

    public int getHiddenPosition() {
        return mHiddenPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == mHiddenPosition) {
            // The same view is returned on every call, and convertView is not used.
            return mDefaultView;
        }
        // Handing the hint view to ArrayAdapter would let it be reused as an item row, so it is
        // replaced by null and a fresh row is inflated.
        return super.getView(position, convertView == mDefaultView ? null : convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (position == mHiddenPosition) {
            // A new view on each call; with GONE and height 0 it takes no room in the drop-down.
            View hidden = new View(getContext());
            hidden.setTag(HIDDEN_ROW_TAG);
            hidden.setVisibility(View.GONE);
            hidden.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            return hidden;
        }
        if (convertView != null && convertView.getTag() == HIDDEN_ROW_TAG) {
            convertView = null;
        }
        return super.getDropDownView(position, convertView, parent);
    }
}

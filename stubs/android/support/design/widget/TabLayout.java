// Stand-in for the design library's android.support.design.widget.TabLayout (+ Tab,
// OnTabSelectedListener): a row of equally wide tabs (icon, text, selection indicator); a click
// or Tab.select() selects a tab and tells the listeners.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * In this stub it is a LinearLayout, so its tabs never scroll and always share the width equally,
 * unlike the design library's TabLayout, which extends HorizontalScrollView and can scroll its
 * tabs.
 */
public class TabLayout extends LinearLayout {
    private final ArrayList<Tab> mTabs = new ArrayList<>();
    private final ArrayList<OnTabSelectedListener> mSelectedListeners = new ArrayList<>();
    private Tab mSelectedTab;
    private int mIndicatorHeight;
    private int mIndicatorColor = Color.BLACK;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        mIndicatorHeight = Math.round(2 * getResources().getDisplayMetrics().density);
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            mIndicatorColor = value.data;
        }
    }

    public Tab newTab() {
        return new Tab(this);
    }

    public void addTab(Tab tab) {
        if (tab.mParent != this) {
            throw new IllegalArgumentException("Tab belongs to a different TabLayout.");
        }
        boolean setSelected = mTabs.isEmpty();
        tab.mPosition = mTabs.size();
        mTabs.add(tab);
        addView(tab.mView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        if (setSelected) tab.select();
    }

    public int getTabCount() {
        return mTabs.size();
    }

    public Tab getTabAt(int index) {
        return (index < 0 || index >= mTabs.size()) ? null : mTabs.get(index);
    }

    public int getSelectedTabPosition() {
        return mSelectedTab != null ? mSelectedTab.mPosition : Tab.INVALID_POSITION;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        if (!mSelectedListeners.contains(listener)) mSelectedListeners.add(listener);
    }

    public void setSelectedTabIndicatorHeight(int height) {
        mIndicatorHeight = height;
        for (Tab tab : mTabs) tab.mView.update();
    }

    void selectTab(Tab tab) {
        Tab current = mSelectedTab;
        if (current == tab) {
            if (current != null) {
                for (int i = mSelectedListeners.size() - 1; i >= 0; i--) mSelectedListeners.get(i).onTabReselected(tab);
            }
            return;
        }
        for (Tab t : mTabs) t.mView.setTabSelected(t == tab);
        if (current != null) {
            for (int i = mSelectedListeners.size() - 1; i >= 0; i--) mSelectedListeners.get(i).onTabUnselected(current);
        }
        mSelectedTab = tab;
        if (tab != null) {
            for (int i = mSelectedListeners.size() - 1; i >= 0; i--) mSelectedListeners.get(i).onTabSelected(tab);
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static final class Tab {
        public static final int INVALID_POSITION = -1;

        final TabLayout mParent;
        final TabView mView;
        Drawable mIcon;
        CharSequence mText;
        int mPosition = INVALID_POSITION;

        Tab(TabLayout parent) {
            mParent = parent;
            mView = parent.new TabView(this);
        }

        public Tab setIcon(int resId) {
            mIcon = mParent.getContext().getDrawable(resId);
            mView.update();
            return this;
        }

        public Tab setText(int resId) {
            mText = mParent.getResources().getText(resId);
            mView.update();
            return this;
        }

        public int getPosition() {
            return mPosition;
        }

        public void select() {
            mParent.selectTab(this);
        }
    }

    final class TabView extends LinearLayout {
        private final ImageView mIconView;
        private final TextView mTextView;
        private final View mIndicatorView;
        private final Tab mTab;

        TabView(Tab tab) {
            super(TabLayout.this.getContext());
            mTab = tab;
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            mIconView = new ImageView(getContext());
            addView(mIconView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mTextView = new TextView(getContext());
            mTextView.setGravity(Gravity.CENTER);
            addView(mTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            mIndicatorView = new View(getContext());
            addView(mIndicatorView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mIndicatorHeight));
            setTabSelected(false);
            update();
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mTab.select();
                }
            });
        }

        void setTabSelected(boolean selected) {
            setSelected(selected);
            mIndicatorView.setVisibility(selected ? VISIBLE : INVISIBLE);
        }

        void update() {
            mIconView.setImageDrawable(mTab.mIcon);
            mIconView.setVisibility(mTab.mIcon != null ? VISIBLE : GONE);
            mTextView.setText(mTab.mText);
            mTextView.setVisibility(mTab.mText != null ? VISIBLE : GONE);
            mIndicatorView.setBackgroundColor(mIndicatorColor);
            mIndicatorView.getLayoutParams().height = mIndicatorHeight;
            mIndicatorView.requestLayout();
        }
    }
}

// Stand-in for the support library's android.support.v7.widget.RecyclerView (+ Adapter, ViewHolder,
// LayoutManager): a LinearLayout that holds one item view per adapter position, created and bound
// through the adapter once it is attached to a window and again on every notifyDataSetChanged().
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class RecyclerView extends LinearLayout {
    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private boolean mDirty;
    private boolean mBinding;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) mAdapter.mRecyclerViews.remove(this);
        removeAllViews();
        mHolders.clear();
        mAdapter = adapter;
        if (adapter != null) adapter.mRecyclerViews.add(this);
        requestRefresh();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (mLayout != null) mLayout.mRecyclerView = null;
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
            layout.onAttachedToRecyclerView(this);
        }
        requestRefresh();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mDirty) refresh();
    }

    void requestRefresh() {
        mDirty = true;
        // Unlike the support library, which binds during its next layout pass, this binds at once
        // while attached.
        if (isAttachedToWindow()) refresh();
    }

    @SuppressWarnings("unchecked")
    private void refresh() {
        if (mBinding) return;
        mBinding = true;
        try {
            while (mDirty) {
                mDirty = false;
                // Every position gets a view and a bind on each pass, unlike the support library,
                // which binds only positions on screen and recycles views through a pool.
                int count = mAdapter != null && mLayout != null ? mAdapter.getItemCount() : 0;
                for (int i = 0; i < count; i++) {
                    int type = mAdapter.getItemViewType(i);
                    ViewHolder holder = i < mHolders.size() ? mHolders.get(i) : null;
                    if (holder == null || holder.mItemViewType != type) {
                        holder = mAdapter.onCreateViewHolder(this, type);
                        holder.mItemViewType = type;
                        if (i < mHolders.size()) {
                            removeViewAt(i);
                            mHolders.set(i, holder);
                        } else {
                            mHolders.add(holder);
                        }
                        addView(holder.itemView, i);
                    }
                    mAdapter.onBindViewHolder(holder, i);
                }
                while (mHolders.size() > count) {
                    removeView(mHolders.remove(mHolders.size() - 1).itemView);
                }
            }
        } finally {
            mBinding = false;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> mRecyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<>(mRecyclerViews)) {
                rv.requestRefresh();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mItemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;

        void onAttachedToRecyclerView(RecyclerView view) {
        }
    }
}

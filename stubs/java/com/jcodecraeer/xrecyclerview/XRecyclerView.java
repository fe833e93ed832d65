// Stand-in for the XRecyclerView library (com.jcodecraeer:xrecyclerview), which is not served here.
// Only what the app calls: a RecyclerView that asks its LoadingListener for more rows when the
// last row comes into view, and shows an empty view while its adapter has no rows. Pulling to
// refresh (the app turns it off) and the progress styles are accepted and not drawn.
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class XRecyclerView extends RecyclerView {

    public interface LoadingListener {
        void onRefresh();

        void onLoadMore();
    }

    private LoadingListener loadingListener;
    private View emptyView;
    private boolean loadingMore;
    private boolean noMore;

    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public XRecyclerView(Context context) {
        this(context, null);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Checked on every scroll step, where XRecyclerView waits for the scroll to come
                // to rest before asking for more.
                checkLoadMore();
            }
        });
    }

    public void setRefreshProgressStyle(int style) {
    }

    public void setLoadingMoreProgressStyle(int style) {
    }

    public void setArrowImageView(int resId) {
    }

    /**
     * The flag is ignored and onRefresh is never called by this stub, where XRecyclerView calls it
     * after a pull.
     */
    public void setPullRefreshEnabled(boolean enabled) {
    }

    public void setEmptyView(View view) {
        emptyView = view;
        updateEmptyView();
    }

    public void setLoadingListener(LoadingListener listener) {
        loadingListener = listener;
    }

    /** The rows asked for by onLoadMore have arrived. */
    public void loadMoreComplete() {
        loadingMore = false;
    }

    /** With true, onLoadMore is no longer called. */
    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        loadingMore = false;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyView();
    }

    private void checkLoadMore() {
        // A StaggeredGridLayoutManager never loads more here, though XRecyclerView handles it.
        if (loadingListener == null || loadingMore || noMore || !(getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
        int count = manager.getItemCount();
        if (count > 0 && manager.findLastVisibleItemPosition() >= count - 1) {
            loadingMore = true;
            loadingListener.onLoadMore();
        }
    }

    private void updateEmptyView() {
        if (emptyView == null) {
            return;
        }
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}

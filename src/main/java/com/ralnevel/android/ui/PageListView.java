/*
 * Extends ListView with endless paging: when the last row comes into view, it asks a Pagingable
 * listener for more rows and shows a footer with a progress bar or a retry button. It installs its
 * own scroll listener and forwards events to any listener set by callers. isLoading blocks repeat
 * requests: it is set before each request and while the retry button is shown, and cleared by
 * setHasMoreItems or a retry tap. hasMoreItems starts false, so paging begins only after
 * setHasMoreItems(true), which also attaches the footer.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralnevel.android.eventedge.mic2015.R;

public class PageListView extends ListView {
    /**
     * The caller's listener, which the internal listener installed in init forwards events to.
     */
    private OnScrollListener onScrollListener;
    private Pagingable pagingableListener;
    private boolean isLoading;
    private View.OnClickListener retryListener;


    private LoadingView loadingView;
    private View progrressBar;
    private View btnRetry;
    private boolean hasMoreItems;

    public PageListView(Context context) {
        super(context);
        init();
    }

    public PageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public void setPagingableListener(Pagingable pagingableListener) {
        this.pagingableListener = pagingableListener;
    }

    /**
     * Call this after each page arrives. It clears isLoading so the next scroll to the end can
     * request another page.
     */
    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
        if (!this.hasMoreItems) {
            removeFooterView(loadingView);
        } else if (findViewById(R.id.loading_view) == null) {
            addFooterView(loadingView);
        } else {
            progrressBar.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.GONE);
        }
        setIsLoading(false);
    }

    public void setRetryListener(View.OnClickListener listener) {
        retryListener = listener;
    }

    /**
     * Keeps isLoading true so scrolling does not retry on its own; only the retry button clears
     * it.
     */
    public void showRetryView() {
        isLoading = true;
        btnRetry.setVisibility(View.VISIBLE);
        progrressBar.setVisibility(View.GONE);
    }

    private void onFinishLoading(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
        if (!this.hasMoreItems) {
            removeFooterView(loadingView);
        } else if (findViewById(R.id.loading_view) == null) {
            addFooterView(loadingView);
        }
        setIsLoading(false);
    }

    private void init() {
        isLoading = false;
        loadingView = new LoadingView(getContext());
        progrressBar = loadingView.findViewById(R.id.progrressBar);
        btnRetry = loadingView.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears isLoading before calling retryListener, so the listener can reload
                // directly or let the next scroll trigger paging.
                isLoading = false;
                btnRetry.setVisibility(View.GONE);
                progrressBar.setVisibility(View.VISIBLE);
                if (retryListener != null) {
                    retryListener.onClick(v);
                }
            }
        });

        super.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (onScrollListener != null) {
                    onScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (onScrollListener != null) {
                    onScrollListener.onScroll(view, firstVisibleItem,
                            visibleItemCount, totalItemCount);
                }

                // Fires when the last row is visible: with 15 as the first visible row, 5 visible
                // rows and 20 in total, 15 + 5 equals 20. isLoading is set first so later onScroll
                // calls do not request the same page again. If no Pagingable is set, nothing
                // happens.
                if (!isLoading && hasMoreItems
                        && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if (pagingableListener != null) {
                        isLoading = true;
                        pagingableListener.onLoadMoreItems();
                    }
                }
            }
        });
    }

    /**
     * Stores the listener instead of replacing the internal one, which paging depends on.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        onScrollListener = l;
    }

    /**
     * Callback interface to allow PageListView to ask its listener to fetch
     * more items.
     */
    public interface Pagingable {

        /**
         * This method will be invoked when the last item in the list is
         * about to be visible for the user. The loading view will still be
         * visible.
         */
        void onLoadMoreItems();
    }

    public static class LoadingView extends LinearLayout {

        public LoadingView(Context context) {
            super(context);
            init();
        }

        public LoadingView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        /**
         * Inflates the footer layout into this view; it holds the progress bar and retry button
         * that PageListView looks up.
         */
        private void init() {
            inflate(getContext(), R.layout.page_listview_loading, this);
        }
    }
}

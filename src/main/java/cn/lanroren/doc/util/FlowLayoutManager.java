/*
 * Lays out RecyclerView items left to right and wraps to a new row when the next item would pass
 * the right padding. Every pass re-adds and positions all items, and scrolling is not implemented.
 * Item offsets from decorations such as SpaceItemDecoration are counted in each item's size.
 */
package cn.lanroren.doc.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 流式布局：标签从左到右排列，一行放不下时换行
 */
public class FlowLayoutManager extends RecyclerView.LayoutManager {

    private final boolean autoMeasure;

    /**
     * @param autoMeasure 高度随内容(wrap_content)，列表放在可滚动页面中时使用
     */
    public FlowLayoutManager(boolean autoMeasure) {
        // When enabled, RecyclerView measures itself by running this layout, so a wrap_content
        // height fits the rows.
        this.autoMeasure = autoMeasure;
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return autoMeasure;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Scrapping all views first lets each pass rebuild the whole layout from item 0.
        detachAndScrapAttachedViews(recycler);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int x = left, y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            // Decorated sizes include item-decoration insets, so spacing takes part in the
            // wrapping.
            int width = getDecoratedMeasuredWidth(child);
            int height = getDecoratedMeasuredHeight(child);
            // 本行剩余宽度不够时换行
            if (x + width > right && x > left) {
                x = left;
                y += lineHeight;
                lineHeight = 0;
            }
            layoutDecorated(child, x, y, x + width, y + height);
            x += width;
            // The row's height is its tallest item, and the next row starts that far below.
            lineHeight = Math.max(lineHeight, height);
        }
    }
}

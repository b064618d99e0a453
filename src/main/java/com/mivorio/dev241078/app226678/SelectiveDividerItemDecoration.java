/*
 * Decorates a RecyclerView so that items are spaced apart and, where allowed, preceded by the
 * theme's list divider drawable, in one of the two RecyclerView orientations. getItemOffsets
 * reserves room before each item for the spacing plus the divider's intrinsic size, and onDraw
 * later paints the divider into that room, so both must agree on which items get a divider. Both
 * ask shouldDrawDivider, where a view holder implementing DividerAware decides for itself and any
 * other holder falls back to showDividerByDefault.
 */
package com.mivorio.dev241078.app226678;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the theme's list divider between RecyclerView items and adds spacing
 * around them. View holders can switch their divider on or off through
 * {@link DividerAware}.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * View holders that implement this interface control whether a divider is
     * drawn to the left of or above them, depending on the return value of
     * {@link #isDividerEnabled()}.
     */
    public interface DividerAware {
        /**
         * Called for the holder's view in every offset pass and every draw pass, so the answer may
         * change from one layout to the next.
         */
        boolean isDividerEnabled();
    }

    /**
     * Drawable read from android.R.attr.listDivider; its intrinsic height in vertical mode or
     * intrinsic width in horizontal mode is the thickness of each divider.
     */
    private Drawable divider;
    private boolean showDividerByDefault;
    private int orientation;
    private int itemSpacing;
    /**
     * Extra space before the first item after the header and after the last item; it starts out
     * equal to itemSpacing.
     */
    private int edgeOffset;
    /**
     * When true, position 1 rather than position 0 counts as the first item for the leading edge
     * offset.
     */
    private boolean hasHeader;

    /**
     * Throws IllegalArgumentException when orientation is neither RecyclerView.HORIZONTAL nor
     * RecyclerView.VERTICAL; the TypedArray is already recycled by the time of that check.
     */
    public SelectiveDividerItemDecoration(Context ctx, AttributeSet attrs, int orientation) {
        final int[] ATTRS = new int[]{
                android.R.attr.listDivider
        };
        final TypedArray a = ctx.obtainStyledAttributes(attrs, ATTRS);
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != RecyclerView.HORIZONTAL && orientation != RecyclerView.VERTICAL)
            throw new IllegalArgumentException("invalid orientation");

        this.orientation = orientation;
        this.hasHeader = true;
        this.itemSpacing = ctx.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgeOffset = this.itemSpacing;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh instanceof DividerAware) {
            return ((DividerAware) vh).isDividerEnabled();
        } else {
            return showDividerByDefault;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The layout position is compared against the adapter's item count, so an adapter must be
        // set when this runs.
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int padding = 0;
        int gap = 0;
        // the first item after the header gets leading space, the last item trailing space
        if (position == (hasHeader ? 1 : 0)) {
            padding = edgeOffset;
        } else if (position == itemCount - 1) {
            gap = edgeOffset;
        }
        // Position 0 never reserves divider room. Vertical example with 16 px spacing and edge
        // offset and a 2 px divider: position 1 after a header gets top 16 + 16 + 2 = 34; a middle
        // item gets top 18; the last item gets top 18 and bottom 16. Because of the else-if, an
        // item that is both first and last gets only the leading offset.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            padding += itemSpacing;
            if (orientation == RecyclerView.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The divider room and spacing both go before the item, here above it, while the
                // trailing gap goes below it.
                outRect.set(0, padding + divider.getIntrinsicHeight(), 0, gap);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(padding + divider.getIntrinsicWidth(), 0, gap, 0);
            }
        } else {
            if (orientation == RecyclerView.VERTICAL) {
                // Without a divider only the edge offsets apply, so a middle item gets no offsets
                // at all.
                outRect.set(0, padding, 0, gap);
            } else {
                outRect.set(padding, 0, gap, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left, right, top, bottom;
        if (orientation == RecyclerView.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int height = divider.getIntrinsicHeight();
            // Starts at index 1, so no divider is drawn above the first attached child; these are
            // on-screen child indexes, not adapter positions.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The translation is rounded to the nearest pixel so the divider follows a
                    // child while it is animated; a translation of 3.6 gives 4.
                    int translationY = (int)(child.getTranslationY() + 0.5f);
                    // The divider ends at the outer edge of the child's top margin and extends
                    // upward by the drawable's intrinsic height.
                    bottom = child.getTop() - params.topMargin + translationY;
                    top = bottom - height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int translationX = (int)(child.getTranslationX() + 0.5f);
                    // Mirrors the vertical case: the divider's right edge is the outer edge of the
                    // child's left margin, and it reaches left by the intrinsic width.
                    right = child.getLeft() - params.leftMargin + translationX;
                    left = right - width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}

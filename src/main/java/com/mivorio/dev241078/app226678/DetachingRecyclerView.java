package com.mivorio.dev241078.app226678;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** RecyclerView that drops its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // Clear the current adapter so it no longer references this view
        super.onDetachedFromWindow();
        // super runs first; passing true then removes and recycles the existing child views, so
        // none stay bound to the dropped adapter.
        swapAdapter(null, true);
    }
}

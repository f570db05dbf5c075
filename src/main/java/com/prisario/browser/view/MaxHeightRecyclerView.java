/*
 * A RecyclerView whose height is capped by an optional maxHeight layout attribute. The
 * constructors read the attribute once, and each measure pass swaps the parent's height constraint
 * for an AT_MOST spec of that value, so the list wraps its content until it reaches the cap.
 */
package com.prisario.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import privacy.explorer.fast.safe.browser.R;

/**
 * @ClassName MaxHeightRecyclerView
 * @Description 带有最大高度限制的视图（继承RecyclerView）
 */
@SuppressWarnings("unused")
public class MaxHeightRecyclerView extends RecyclerView {

    private int maxHeight;

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // When the attribute is absent, the current value 0 is
        // kept, which means no limit. Negative layout constants also mean no limit.
        maxHeight = typedArray.getLayoutDimension(R.styleable.MaxHeightRecyclerView_maxHeight, maxHeight);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (maxHeight > 0) {
            // This replaces the parent's own height limit rather than combining with it; a parent
            // allowing 300px with maxHeight 500 still lets the list measure up to 500px.
            heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }

}

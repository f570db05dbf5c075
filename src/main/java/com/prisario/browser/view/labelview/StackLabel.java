/*
 * Makes one TextView per string in setLabelList and keeps the plain string in that view's tag, so
 * updateLabels can rebuild the shown text and theme colors at any time. setLabelList and
 * setEditable both end in updateLabels. onMeasure and onLayout walk the labels with the same
 * wrapping rule: a label starts a new row when it would pass the right edge and is not first in
 * its row.
 */
package com.prisario.browser.view.labelview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import common.DensityUtils;
import theme.ThemeManager;

/**
 * Cloud of text labels laid out left to right and wrapped into rows. In edit mode every label shows
 * a delete mark; the listeners get the label's own text either way.
 */
public class StackLabel extends ViewGroup {

    public interface OnLabelClickListener {
        void onClick(View view, String text);
    }

    public interface OnLabelLongClickListener {
        void onLongClick(View view, String text);
    }

    private OnLabelClickListener clickListener;
    private OnLabelLongClickListener longClickListener;
    private boolean editable;
    /**
     * Gap in px between labels in a row and between rows, 8dp.
     */
    private int spacing;

    public StackLabel(Context context) {
        this(context, null);
    }

    public StackLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = DensityUtils.dpToPx(context, 8f);
    }

    public void setLabelList(List<String> list) {
        // Old labels are removed first, so a call replaces the cloud rather than adding to it, and
        // a null list leaves it empty.
        removeAllViews();
        int padH = DensityUtils.dpToPx(getContext(), 12f);
        int padV = DensityUtils.dpToPx(getContext(), 6f);
        for (final String text : list == null ? Collections.<String>emptyList() : list) {
            TextView label = new TextView(getContext());
            // updateLabels reads the plain text back from here, since the shown text may carry the
            // delete mark.
            label.setTag(text);
            label.setSingleLine(true);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            label.setPadding(padH, padV, padH, padV);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(v, text);
                    }
                }
            });
            label.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null) {
                        longClickListener.onLongClick(v, text);
                    }
                    // The long press is consumed even with no listener, so no click fires after
                    // it.
                    return true;
                }
            });
            addView(label);
        }
        updateLabels();
    }

    public void setOnLabelClickListener(OnLabelClickListener listener) {
        clickListener = listener;
    }

    public void setOnLabelLongClickListener(OnLabelLongClickListener listener) {
        longClickListener = listener;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        updateLabels();
    }

    private void updateLabels() {
        // The theme is read on every call, so calling setEditable again after a theme switch
        // restyles every label.
        boolean night = ThemeManager.getInstance().isNightMode();
        for (int i = 0; i < getChildCount(); i++) {
            TextView label = (TextView) getChildAt(i);
            String text = (String) label.getTag();
            // In edit mode "news" shows as "news  ×"; leaving edit mode restores "news" from the
            // tag.
            label.setText(editable ? text + "  \u00d7" : text);
            label.setTextColor(ThemeManager.getInstance().getTextColor());
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(DensityUtils.dpToPx(getContext(), 14f));
            background.setColor(night ? 0xff2b3036 : 0xfff0f0f0);
            label.setBackground(background);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With no width limit every label stays in one row.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            maxWidth = Integer.MAX_VALUE;
        }
        int childSpec = MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST);
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            // The x > 0 test keeps a label wider than the row from pushing an empty row first.
            // Example with maxWidth 300 and spacing 16, labels 120, 120 and 100: after two labels
            // x is 272, and 272 + 100 > 300, so the third starts row two.
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            x += w + spacing;
            // Subtracting spacing drops the trailing gap: after 120 and 120, x is 272 but widest
            // is 256.
            widest = Math.max(widest, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The loop adds a row's height only when it wraps, so the last row is added here; with no
        // labels the height stays 0.
        height += rowHeight;
        int width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width,
            resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Same wrap test as onMeasure, with x counted from the left padding and maxRight the inner
        // right edge, so the rows match what was measured when the width given here equals the
        // measured one.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}

/*
 * A clickable settings row that shows the gift count held by the shared GiftCenter and opens its
 * gift wall when tapped. The row listens for count changes only while attached to a window, and
 * unregisters on detach so the singleton keeps no reference to a detached view.
 */
package com.prisario.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import appwall.GiftCenterHost;
import gift.GiftCenter;

import privacy.explorer.fast.safe.browser.R;

public class AppWallSettingView extends RelativeLayout implements View.OnClickListener, GiftCenterHost.GiftDataObserver {

    private final AppWallCountView countView;

    public AppWallSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_setting_gift, this);
        countView = findViewById(R.id.main_gift_count);
        setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        // Refreshes at once, because changes made while the view was detached were not observed.
        onDataChanged();
        GiftCenter.getInstance().registerObserver(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        GiftCenter.getInstance().unregisterObserver(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View v) {
        GiftCenter.getInstance().openGiftWall(getContext());
    }

    @Override
    public void onDataChanged() {
        int count = GiftCenter.getInstance().getGiftCount();
        countView.setText(String.valueOf(count));
        // INVISIBLE rather than GONE keeps the badge's space, so the row does not shift when the
        // count drops to zero.
        countView.setVisibility(count == 0 ? INVISIBLE : VISIBLE);
    }
}

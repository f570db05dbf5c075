/*
 * Hosts OfflineFragment in the activity_download layout. The back key first leaves the fragment's
 * select mode, and only closes the screen when select mode is not active.
 */
package com.prisario.browser.activity;

import app.browser.fragment.OfflineFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.prisario.browser.activity.base.WebBaseActivity;

import common.ConfirmDialogs;

import privacy.explorer.fast.safe.browser.R;

public class OfflineWebActivity extends WebBaseActivity {

    /**
     * Shared by the add in initView and the lookup in onBackPressed.
     */
    private static final String FRAGMENT_TAG = "OfflineWebStyleAFragment";

    public static void start(Context context) {
        Intent intent = new Intent(context, OfflineWebActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_download;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ConfirmDialogs.setEnabled(true);
        // The fragment is added under FRAGMENT_TAG, the same tag onBackPressed looks up. After a
        // re-creation the fragment manager brings it back with its saved selection.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new OfflineFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Null when the fragment has not been added yet.
        OfflineFragment fragment = (OfflineFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // While selecting, back only exits select mode; a second back closes the screen.
        if (fragment != null && fragment.isSelectMode()) {
            fragment.exitSelectMode();
            return;
        }
        super.onBackPressed();
    }
}

/*
 * Puts one TabManagerFragment into the layout's container under a fixed tag on first creation, and
 * hands the back key to that same fragment when it can be found.
 */
package com.prisario.browser.activity;

import app.browser.fragment.TabManagerFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prisario.browser.activity.base.WebBaseActivity;

import privacy.explorer.fast.safe.browser.R;

/**
 * Tab switcher screen: hosts TabManagerFragment, which closes this screen itself.
 */
public class TabManagerActivity extends WebBaseActivity {

    /**
     * Used both to add the fragment and to find it again in onBackPressed; if the two differed,
     * back would fall through to the default handling.
     */
    private static final String FRAGMENT_TAG = "TabManagerFragment";

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, TabManagerActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tab_manager;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // After a re-creation the fragment manager brings the fragment back itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new TabManagerFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        TabManagerFragment fragment = (TabManagerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            // The default back handling is skipped while the fragment is attached.
            fragment.close(true);
        } else {
            super.onBackPressed();
        }
    }
}

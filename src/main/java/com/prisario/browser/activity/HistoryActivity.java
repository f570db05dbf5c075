/*
 * Hosts HistoryFragment under a fixed tag and passes the back key to it first. If the fragment's
 * search is open, back closes that search instead of leaving the screen.
 */
package com.prisario.browser.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.prisario.browser.activity.base.WebBaseActivity;

import app.browser.fragment.HistoryFragment;

import privacy.explorer.fast.safe.browser.R;

/**
 * Hosts HistoryFragment; back first closes an open history search.
 */
public class HistoryActivity extends WebBaseActivity {

    private static final String FRAGMENT_TAG = "HistoryFragment";

    public static void start(Context context) {
        context.startActivity(new Intent(context, HistoryActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_history;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // After recreation the fragment manager restores the fragment under this tag, so a new one
        // is added only on a first start; adding again would stack a second copy.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new HistoryFragment(), FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // The instanceof check also covers the moment before the fragment is added, when the
        // lookup returns null and back behaves normally.
        if (fragment instanceof HistoryFragment && ((HistoryFragment) fragment).isSearchOpen()) {
            ((HistoryFragment) fragment).closeSearch();
            return;
        }
        super.onBackPressed();
    }
}

/*
 * Hosts a SearchFragment inside the container of the tab-manager layout. Back first hides the soft
 * keyboard. If the fragment is editing labels, back only leaves that mode; otherwise it dismisses
 * the fragment's popups and then closes the activity.
 */
package com.prisario.browser.activity;

import app.browser.fragment.SearchFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.prisario.browser.activity.base.WebBaseActivity;

import privacy.explorer.fast.safe.browser.R;

public class SearchActivity extends WebBaseActivity {

  /**
   * Starts the activity with no extras; the fragment gets no arguments either.
   */
  public static void start(Context context) {
    context.startActivity(new Intent(context, SearchActivity.class));
  }

  @Override protected int getLayoutId() {
    return R.layout.activity_tab_manager;
  }

  @Override protected void initView(Bundle savedInstanceState) {
    // The tag is what onBackPressed uses to find the fragment again.
    getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SearchFragment(), "SearchFragment").commit();
  }

  @Override public void onBackPressed() {
    SearchFragment fragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag("SearchFragment");
    if (fragment != null) {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      // Returning here consumes the back press, so the activity stays open.
      if (fragment.isLabelEditing()) {
        fragment.exitLabelEditMode();
        return;
      }
      fragment.dismissPopups();
    }
    super.onBackPressed();
  }
}

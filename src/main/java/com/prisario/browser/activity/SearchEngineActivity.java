/*
 * Eight checkboxes and their rows are tagged with their position, and that position is the value
 * saved under the preference key. The saved engine's box starts checked and non-clickable, so
 * tapping it cannot leave no engine chosen. Tapping a different box or any row unchecks the old
 * box, makes it clickable again and saves the new position. Back always returns result code 2,
 * whether or not the engine changed.
 */
package com.prisario.browser.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.prisario.browser.activity.base.WebBaseActivity;

import common.ConfirmDialogs;

import privacy.explorer.fast.safe.browser.R;

import prefs.AppPreferences;

import theme.ThemeManager;

/**
 * Single-choice list of search engines. The chosen position is saved under prisario_search_engine,
 * with 0 as the default.
 */
public class SearchEngineActivity extends WebBaseActivity
    implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
  private Toolbar toolbar;
  /**
   * Indexed by the same position stored in each box's and row's tag.
   */
  private AppCompatCheckBox[] engineBoxes;

  @Override protected int getLayoutId() {
    return R.layout.activity_search_engine;
  }

  @Override protected void initView(Bundle savedInstanceState) {
    ConfirmDialogs.setEnabled(true);
    toolbar = findViewById(R.id.toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onBackPressed();
      }
    });
    // The array length must equal the number of ids in boxIds and rowIds. Both lists must keep the same
    // engine order, because the row at position i looks up engineBoxes[i] by its tag.
    engineBoxes = new AppCompatCheckBox[8];
    int[] boxIds = new int[] {
        R.id.setting_search_google_box, R.id.setting_search_bing_box,
        R.id.setting_search_yahoo_box, R.id.setting_search_startpage_box,
        R.id.setting_search_duck_box, R.id.setting_search_baidu_box,
        R.id.setting_search_yandex_box, R.id.setting_search_duck_lite_box
    };
    // If the saved value falls outside 0 to 7, no box starts checked.
    int checkIndex = AppPreferences.getInstance().getInt("prisario_search_engine", 0);
    for (int i = 0; i < boxIds.length; i++) {
      AppCompatCheckBox checkBox = findViewById(boxIds[i]);
      checkBox.setTag(i);
      engineBoxes[i] = checkBox;
      checkBox.setOnCheckedChangeListener(this);
      if (i == checkIndex) {
        checkBox.setChecked(true);
        // A checked box is made non-clickable so the user cannot uncheck the only selection.
        checkBox.setClickable(false);
      }
    }

    int[] rowIds = new int[] {
        R.id.setting_search_google, R.id.setting_search_bing, R.id.setting_search_yahoo,
        R.id.setting_search_startpage, R.id.setting_search_duck, R.id.setting_search_baidu,
        R.id.setting_search_yandex, R.id.setting_search_duck_lite
    };
    for (int i = 0; i < rowIds.length; i++) {
      View view = findViewById(rowIds[i]);
      view.setTag(i);
      view.setOnClickListener(this);
    }
  }

  @Override public void applyTheme() {
    super.applyTheme();
    ThemeManager.getInstance().applyToolbarTheme(toolbar);
    // The divider under the title is drawn at 0.72 alpha in night mode and 0.16 otherwise.
    findViewById(R.id.title_line)
        .setAlpha(ThemeManager.getInstance().isNightMode() ? 0.72f : 0.16f);
  }

  @Override public void onBackPressed() {
    setResult(2);
    super.onBackPressed();
  }

  @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Only a direct tap on a box passes. The setChecked(false) calls below come from code, so they
    // do not re-enter this branch.
    if (buttonView.isPressed()) {
      int position = (int) buttonView.getTag();
      buttonView.setClickable(false);
      AppPreferences.getInstance().putInt("prisario_search_engine", position);
      for (AppCompatCheckBox checkBox : engineBoxes) {
        // At most one other box is checked at a time, so the loop stops at the first match.
        if (!checkBox.equals(buttonView) && checkBox.isChecked()) {
          checkBox.setClickable(true);
          checkBox.setChecked(false);
          break;
        }
      }
    }
  }

  @Override public void onClick(View v) {
    int position = (int) v.getTag();
    AppCompatCheckBox currentCheckBox = engineBoxes[position];
    // Tapping the row of the engine already chosen does nothing.
    if (!currentCheckBox.isChecked()) {
      for (AppCompatCheckBox checkBox : engineBoxes) {
        if (!checkBox.equals(currentCheckBox) && checkBox.isChecked()) {
          checkBox.setClickable(true);
          checkBox.setChecked(false);
          break;
        }
      }
      // The box is checked from code, so onCheckedChanged skips it because it is not pressed; that
      // is why the position is saved here as well.
      currentCheckBox.setClickable(false);
      currentCheckBox.setChecked(true);
      AppPreferences.getInstance().putInt("prisario_search_engine", position);
    }
  }
}

/*
 * Lets the user search for a city by name and shows the matches in a list. A search starts from
 * the search icon or a keyboard editor action, shows a progress dialog and calls
 * SearchManager.search. The outcome comes back through EventBus as a SearchResultEvent or a
 * SearchErrorEvent, and both handlers close the dialog. The activity registers with EventBus in
 * interceptCreate and unregisters in onDestroy, so the @Subscribe handlers receive events only
 * while it is registered. Editing the text hides the empty-results hint again.
 */
package com.prisario.browser.activity;

import org.greenrobot.eventbus.EventBus;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.CityAdapter;

import com.android.ijoysoftlib.view.avi.AVLoadingIndicatorView;
import com.prisario.browser.activity.base.WebBaseActivity;

import common.TextUtil;
import common.ToastUtils;


import event.SearchErrorEvent;
import event.SearchResultEvent;

import loading.ProgressDialogs;

import privacy.explorer.fast.safe.browser.R;

import search.SearchManager;

import org.greenrobot.eventbus.Subscribe;

import theme.ThemeManager;

import common.ConfirmDialogs;

import util.DialogBuilder;

public class AddCityActivity extends WebBaseActivity implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener {
    private Toolbar toolbar;
    private AppCompatEditText searchText;
    private AVLoadingIndicatorView loadingIndicator;
    private RecyclerView searchCityList;
    private View searchLayout;
    private CityAdapter popularCityAdapter;
    private View emptyHint;
    private CityAdapter searchCityAdapter;

    /**
     * 搜索城市
     */
    private void searchCity(String text) {
        // Null or empty text is ignored, so no dialog opens and no search starts. Otherwise the
        // dialog is shown before the search is started, so the dismiss in either event handler
        // always comes after the show.
        if (!TextUtils.isEmpty(text)) {
            ProgressDialogs.Builder builder = ProgressDialogs.Builder.create(this);
            // Releasing Back while the dialog is up closes it. Returning false leaves the key
            // event unconsumed, so the dialog's normal key handling still runs.
            builder.onKeyListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        ProgressDialogs.dismiss();
                    }
                    return false;
                }
            };
            builder.message = getResources().getString(R.string.searching);
            ProgressDialogs.show(this, builder);
            SearchManager.search(text);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_city;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ConfirmDialogs.setEnabled(true);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        searchLayout = findViewById(R.id.search_layout);
        searchText = findViewById(R.id.search_text);
        searchText.setOnEditorActionListener(this);
        searchText.addTextChangedListener(this);
        findViewById(R.id.search_icon).setOnClickListener(this);
        RecyclerView popularCity = findViewById(R.id.popular_city);
        loadingIndicator = findViewById(R.id.loading_anim);
        loadingIndicator.setIndicatorColor(ThemeManager.getInstance().getAccentColor());
        // A grid with a span count of 1 lays the popular cities out in a single vertical column.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false);
        popularCity.setLayoutManager(layoutManager);
        // The popular list's CityAdapter is built with 1 as its second argument, and the search
        // results adapter below is built with 2.
        popularCity.setAdapter(popularCityAdapter = new CityAdapter(this, 1));
        searchCityList = findViewById(R.id.search_city_list);
        LinearLayoutManager searchLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        searchCityList.setLayoutManager(searchLayoutManager);
        searchCityList.setAdapter(searchCityAdapter = new CityAdapter(this, 2));
        emptyHint = findViewById(R.id.empty_hint);
        // Opens the soft keyboard on the search field as soon as the views are set up.
        DialogBuilder.showKeyboard(searchText, this);
    }

    @Override
    public boolean interceptCreate() {
        // This registration is matched in onDestroy, where unregister runs only if isRegistered
        // reports true.
        EventBus.getDefault().register(this);
        return super.interceptCreate();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        ThemeManager.getInstance().applyToolbarTheme(toolbar);
        searchLayout.setBackgroundResource(ThemeManager.getInstance().isNightMode() ? R.drawable.find_input_bg_night : R.drawable.find_input_bg_day);
    }

    @Override
    public void onBackPressed() {
        // The progress dialog is dismissed after the base back handling, so leaving during a
        // search does not keep it on screen.
        super.onBackPressed();
        ProgressDialogs.dismiss();
    }

    @Override
    public void onClick(View view) {
        // In initView only the search icon gets this listener; any other id falls through to the
        // empty default.
        switch (view.getId()) {
            case R.id.search_icon:
                searchCity(TextUtil.getText(searchText));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismiss and release happen before super.onDestroy. unregister runs only when
        // isRegistered reports true for this activity.
        ProgressDialogs.dismiss();
        if (searchCityAdapter != null) {
            searchCityAdapter.release();
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Any of these editor actions, or Enter pressed on a hardware keyboard, starts a search,
        // and returning true consumes the action.
        if (actionId == EditorInfo.IME_ACTION_GO ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_SEND ||
                actionId == EditorInfo.IME_ACTION_SEARCH ||
                (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
            searchCity(TextUtil.getText(searchText));
            return true;
        }
        return false;
    }

    @Subscribe
    public void onEvent(final SearchResultEvent searchResultEvent) {
        ProgressDialogs.dismiss();
        // A null or empty city list shows the empty hint and keeps the previous results in the
        // adapter, because updateData is only called with a non-empty list.
        if (searchResultEvent.getCities() != null && searchResultEvent.getCities().size() != 0) {
            emptyHint.setVisibility(View.GONE);
            searchCityAdapter.updateData(searchResultEvent.getCities());
        } else {
            emptyHint.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void onEvent(SearchErrorEvent searchErrorEvent) {
        ProgressDialogs.dismiss();
        // On failure the dialog is closed and a toast is shown, while the current list and hint
        // stay as they were.
        ToastUtils.show(this, R.string.city_search_failed);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Runs on every edit, so a no-results hint from an earlier search disappears as soon as
        // the text changes.
        emptyHint.setVisibility(View.GONE);
    }
}

/*
 * Runs the browser's search and address-entry screen, which prefills the input with the current
 * page URL and filters saved search history as the user types. The history list is read from
 * BrowserDatabase off the main thread in loadInBackground and delivered to onDataLoaded, which
 * fills both the filtered RecyclerView adapter and a label cloud of recent entries. Typing, voice
 * results, history taps, pasted text and the per-category buttons all end in submitQuery or
 * searchWith. Both of those load the URL through BrowserController, may store the query as
 * history, dismiss popups and pop the screen. A helper popup is tracked through global layout
 * callbacks so it sits above the soft keyboard while the keyboard is open.
 */
package app.browser.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.StateSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.webviewlib.CustomWebView;
import com.prisario.browser.entity.SearchHistoryItem;
import com.prisario.browser.view.TouchView;
import com.prisario.browser.view.labelview.StackLabel;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.browser.base.ThemeBaseFragment;
import task.BackgroundTask;
import common.ClipboardHelper;
import app.browser.ui.BrowserController;
import browser.database.BrowserDatabase;
import dialog.AlertDialogHelper;
import app.browser.util.BrowserUtils;
import helper.SearchUrls;
import image.cache.FaviconLoader;
import app.dialog.EditorHelpPopup;
import popup.PasteMenu;
import popup.SearchEnginePopup;
import security.ScreenshotPolicy;
import theme.ThemeManager;
import util.DialogBuilder;
import util.TaskScheduler;
import common.ToastUtils;
import common.TextUtil;

import privacy.explorer.fast.safe.browser.R;

public class SearchFragment extends ThemeBaseFragment
    implements View.OnClickListener,
    TextWatcher,
    TextView.OnEditorActionListener,
    ViewTreeObserver.OnGlobalLayoutListener {

  /**
   * Request code that onActivityResult matches to recognise the result coming back from the speech
   * recognizer started in startVoiceSearch.
   */
  private final int speechRequestCode = 400;

  private AppCompatEditText urlInput;
  private AppCompatImageView selectSearchEngine;
  private RecyclerView historyRecord;
  private AppCompatImageView mainIconMic;
  private View mainIconClear;
  private TextView mainTextCancel;
  private AppCompatImageView mainIconSearch;
  private View currentPageInfoLayout;
  private TextView currentPageTitle;
  private TextView currentPageUrl;
  private AppCompatImageView currentPageIcon;

  private View rootView;
  private View labelWrap;
  private AppCompatImageView btnClear;
  private StackLabel stackLabelView;
  /**
   * Full unfiltered history, replaced on every load. It starts as an empty list so that the
   * filtering in onTextChanged can run before the first load finishes.
   */
  private List<String> records = new ArrayList<>();
  private HistoryAdapter historyAdapter;
  /**
   * Created lazily on the first layout pass in updateKeyboardPopup. It stays null until then,
   * which is why every use of it checks for null first.
   */
  private EditorHelpPopup helpPopup;
  /**
   * Reused on each touch to take the clear button's on-screen bounds, so no new Rect is allocated
   * per touch event.
   */
  private final Rect clearButtonRect = new Rect();
  /**
   * Kept so that showSpeechUnavailableDialog opens no second dialog while one is still showing.
   */
  private AlertDialogHelper dialog;
  private PasteMenu pasteMenu;
  private View assistSearchLayout;

  private TextView searchImage;
  private TextView searchVideo;
  private TextView searchWiki;
  private TextView searchNews;
  private TextView searchShopping;

  @Override
  protected int getLayoutId() {
    return R.layout.fragment_search;
  }

  private boolean isPrivateMode() {
    return BrowserController.getInstance().isPrivateMode();
  }

  /**
   * Gives all five category buttons the same input background, picked by night mode. applyTheme
   * calls it, so the buttons follow theme switches.
   */
  private void updateSearchButtonBackground() {
    int drawableResId =
        ThemeManager.getInstance().isNightMode()
            ? R.drawable.find_input_bg_night
            : R.drawable.find_input_bg_day;
    searchImage.setBackgroundResource(drawableResId);
    searchVideo.setBackgroundResource(drawableResId);
    searchWiki.setBackgroundResource(drawableResId);
    searchNews.setBackgroundResource(drawableResId);
    searchShopping.setBackgroundResource(drawableResId);
  }

  /**
   * The current page's icon, title and URL are shown only outside private mode. If no WebView is
   * current, the layout is still made visible but its old contents are kept.
   */
  private void updateCurrentPageInfo() {
    if (!isPrivateMode()) {
      currentPageInfoLayout.setVisibility(View.VISIBLE);
      CustomWebView webView = BrowserController.getInstance().getCurrentWebView();
      if (webView != null) {
        // The favicon URL is resolved from the page's stored icon with the page URL as a second
        // input, and a day or night placeholder drawable is passed in for when no icon loads.
        FaviconLoader.loadIcon(
            currentPageIcon,
            FaviconLoader.resolveIconUrl(webView.pageInfo.getIcon(), webView.getUrl()),
            ThemeManager.getInstance().isNightMode()
                ? R.drawable.ic_web_night
                : R.drawable.ic_web_day);
        currentPageTitle.setText(webView.getTitle());
        currentPageUrl.setText(webView.getUrl());
      }
    } else {
      currentPageInfoLayout.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onViewCreated(View view, LayoutInflater inflater, Bundle savedInstanceState) {
    rootView = view;

    selectSearchEngine = view.findViewById(R.id.select_search_engine);
    SearchEnginePopup.applyIconTheme(selectSearchEngine);
    selectSearchEngine.setOnClickListener(this);

    urlInput = view.findViewById(R.id.main_title_url);
    // Registers this fragment for layout changes so onGlobalLayout can measure the keyboard
    // height. dismissPopups removes it again.
    urlInput.getViewTreeObserver().addOnGlobalLayoutListener(this);
    urlInput.setFocusable(true);
    urlInput.requestFocus();
    urlInput.setFocusableInTouchMode(true);
    urlInput.setOnEditorActionListener(this);
    urlInput.setOnClickListener(this);

    historyRecord = view.findViewById(R.id.history_record);
    historyRecord.setLayoutManager(
        new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
    historyAdapter = new HistoryAdapter();
    historyRecord.setAdapter(historyAdapter);

    mainIconMic = view.findViewById(R.id.main_icon_mic);
    mainIconMic.setOnClickListener(this);
    mainIconClear = view.findViewById(R.id.main_icon_clear);
    mainIconClear.setOnClickListener(this);
    mainTextCancel = view.findViewById(R.id.main_text_cancel);
    mainTextCancel.setOnClickListener(this);
    mainIconSearch = view.findViewById(R.id.main_icon_search);
    mainIconSearch.setOnClickListener(this);

    // Sets the first state of the action icons before any text listener is attached. An empty
    // input shows the mic and Cancel, and a non-empty one shows clear and search. onTextChanged
    // keeps the same split later.
    if (TextUtils.isEmpty(urlInput.getText())) {
      mainIconMic.setVisibility(View.VISIBLE);
      mainIconClear.setVisibility(View.GONE);
      mainTextCancel.setVisibility(View.VISIBLE);
      mainIconSearch.setVisibility(View.GONE);
    } else {
      mainIconMic.setVisibility(View.GONE);
      mainIconClear.setVisibility(View.VISIBLE);
      mainTextCancel.setVisibility(View.GONE);
      mainIconSearch.setVisibility(View.VISIBLE);
    }

    assistSearchLayout = view.findViewById(R.id.assist_search_layout);
    // The category search row can appear only in private mode, and even then SearchUrls decides
    // its visibility from the current input text. Outside private mode it is always hidden.
    assistSearchLayout.setVisibility(
        isPrivateMode()
            ? SearchUrls.getAssistSearchVisibility(TextUtil.getText(urlInput))
            : View.GONE);

    searchImage = view.findViewById(R.id.search_image);
    searchImage.setOnClickListener(this);
    searchVideo = view.findViewById(R.id.search_video);
    searchVideo.setOnClickListener(this);
    searchWiki = view.findViewById(R.id.search_wiki);
    searchWiki.setOnClickListener(this);
    searchNews = view.findViewById(R.id.search_news);
    searchNews.setOnClickListener(this);
    searchShopping = view.findViewById(R.id.search_shopping);
    searchShopping.setOnClickListener(this);

    currentPageInfoLayout = view.findViewById(R.id.current_page_info_layout);
    currentPageInfoLayout.setOnClickListener(this);
    currentPageIcon = view.findViewById(R.id.current_page_info_icon);
    currentPageTitle = view.findViewById(R.id.current_page_info_title);
    currentPageUrl = view.findViewById(R.id.current_page_info_url);
    view.findViewById(R.id.current_page_info_share).setOnClickListener(this);
    view.findViewById(R.id.current_page_info_copy).setOnClickListener(this);
    view.findViewById(R.id.current_page_info_edit).setOnClickListener(this);
    updateCurrentPageInfo();

    // Attached only after every view used by onTextChanged has been looked up. The setText below
    // therefore triggers a full state update rather than touching unset fields.
    urlInput.addTextChangedListener(this);

    btnClear = view.findViewById(R.id.btn_clear);
    btnClear.setOnClickListener(this);
    stackLabelView = view.findViewById(R.id.stackLabelView);
    labelWrap = view.findViewById(R.id.label_wrap);

    // Starts the history load. Its result arrives later in onDataLoaded, after the prefill below
    // has already run.
    loadData();

    // Private mode starts with an empty input, and otherwise the input starts with the current
    // URL. The whole text is then selected, so typing replaces it in one step.
    String currentUrl =
        BrowserController.getInstance().isPrivateMode()
            ? ""
            : BrowserController.getInstance().getCurrentUrl();
    urlInput.setText(currentUrl);
    urlInput.setSelection(0, urlInput.length());

    // The keyboard is shown after a 200 ms delay, likely so the view can attach and take focus
    // first. The check inside skips it if the activity has been destroyed while waiting.
    TaskScheduler.getInstance()
        .postDelayed(
            () -> {
              if (activity.isDestroyed()) {
                return;
              }
              DialogBuilder.showKeyboard(urlInput, activity);
            },
            200L);
  }

  @Override
  protected Object loadInBackground() {
    // Runs off the main thread. The returned list is passed unchanged to onDataLoaded as an
    // Object, which is why that method casts it back to List<String>.
    return BrowserDatabase.getInstance().getSearchHistoryUrls();
  }

  @Override
  protected void onDataLoaded(Object object) {
    records = (List<String>) object;
    // A null result leaves the previous list and labels as they were and skips the label setup.
    if (records == null) {
      return;
    }

    historyAdapter.setItems(records);
    // Text typed or prefilled before the history loaded is filtered again over the loaded list.
    if (!TextUtils.isEmpty(urlInput.getText())) {
      onTextChanged(urlInput.getText(), 0, 0, 0);
    }
    // With no history at all, both the "recent history" heading and the label cloud are hidden.
    if (records.isEmpty()) {
      rootView.findViewById(R.id.recent_history_title).setVisibility(View.GONE);
      labelWrap.setVisibility(View.GONE);
    } else {
      // The label cloud shows at most the first 20 entries. For example, 35 records give labels
      // for records 0 to 19, while the filtered list still searches all 35.
      stackLabelView.setLabelList(records.size() > 20 ? records.subList(0, 20) : records);
      stackLabelView.setOnLabelClickListener(
          (view, text) -> {
            // In edit mode a label tap deletes that entry in the background and reloads, so both
            // the labels and the list reflect the deletion. Outside edit mode the tap submits the
            // label text as a query.
            if (stackLabelView.isEditable()) {
              BackgroundTask.execute(
                  () -> {
                    BrowserDatabase.getInstance().deleteSearchHistory(text);
                    loadData();
                  });
            } else {
              submitQuery(text);
            }
          });
      stackLabelView.setOnLabelLongClickListener(
          (view, text) -> {
            // A long press enters edit mode and turns the clear button red, the same as the first
            // tap on the clear button.
            if (!stackLabelView.isEditable()) {
              stackLabelView.setEditable(true);
              btnClear.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            }
          });
      // Touches outside the clear button leave label edit mode
      ((TouchView) rootView)
          .setTouchListener(
              stackLabelView,
              (v, event) -> {
                btnClear.getGlobalVisibleRect(clearButtonRect);
                if (!clearButtonRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                  if (stackLabelView.isEditable()) {
                    stackLabelView.setEditable(false);
                    ThemeManager.getInstance().tintIcon(btnClear, true);
                  }
                }
              });
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful result for this fragment's own speech request is handled. The first
    // recognition alternative fills the input, the cursor is placed at its end, and the text is
    // submitted at once.
    if (requestCode == speechRequestCode && resultCode == Activity.RESULT_OK) {
      ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      if (results.size() > 0) {
        String spokenText = results.get(0);
        urlInput.setText(spokenText);
        urlInput.setSelection(spokenText.length());
        submitQuery(spokenText);
      }
    }
  }

  @Override
  public void onClick(View v) {
    // Dispatches every click listener set in onViewCreated by view id.
    switch (v.getId()) {
      case R.id.select_search_engine:
        hideKeyboard();
        SearchEnginePopup searchEnginePopup = new SearchEnginePopup(activity);
        searchEnginePopup.setAnchorView(selectSearchEngine);
        searchEnginePopup.show(v);
        break;
      case R.id.main_title_url:
        showPasteMenu(v);
        break;
      case R.id.main_icon_mic:
        startVoiceSearch();
        break;
      case R.id.btn_clear:
        // The clear button works in two steps. The first tap enters label edit mode and tints the
        // button red, and a tap while editing asks for confirmation before the whole search
        // history is cleared.
        if (!stackLabelView.isEditable()) {
          stackLabelView.setEditable(true);
          btnClear.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        } else {
          final AlertDialogHelper.CustomAlertDialogParams params =
              BrowserUtils.createThemedDialog(activity);
          params.title = activity.getString(R.string.delete);
          params.message = activity.getString(R.string.clear_search_history);
          params.negativeText = activity.getString(R.string.cancel);
          params.positiveText = activity.getString(R.string.confirm);
          params.positiveListener =
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The database clear runs off the main thread, and the reload that follows
                  // refreshes the labels and list. The dialog is dismissed at once rather than
                  // after the clear finishes.
                  BackgroundTask.execute(
                      new Runnable() {
                        @Override
                        public void run() {
                          BrowserDatabase.getInstance().clearSearchHistory();
                          loadData();
                        }
                      });
                  dialog.dismiss();
                }
              };
          AlertDialogHelper.show(activity, params);
        }
        break;
      case R.id.main_icon_clear:
        urlInput.setText("");
        break;
      case R.id.main_icon_search:
        submitQuery(TextUtil.getText(urlInput));
        break;
      case R.id.main_text_cancel:
        hideKeyboard();
        // Cancel leaves the screen through the activity's back handling, which is the same exit
        // path a submitted query takes.
        activity.onBackPressed();
        break;
      // The five category buttons map to engine codes 0 to 4 in searchWith, in the order image,
      // video, wiki, news and shopping.
      case R.id.search_image:
        searchWith(TextUtil.getText(urlInput), 0);
        break;
      case R.id.search_video:
        searchWith(TextUtil.getText(urlInput), 1);
        break;
      case R.id.search_wiki:
        searchWith(TextUtil.getText(urlInput), 2);
        break;
      case R.id.search_news:
        searchWith(TextUtil.getText(urlInput), 3);
        break;
      case R.id.search_shopping:
        searchWith(TextUtil.getText(urlInput), 4);
        break;
      // Tapping the current-page row loads its URL again through the same path as typed text.
      case R.id.current_page_info_layout:
        submitQuery(currentPageUrl.getText().toString());
        break;
      case R.id.current_page_info_share:
        shareText(currentPageUrl.getText().toString());
        break;
      case R.id.current_page_info_copy:
        hideKeyboard();
        ClipboardHelper.copyToClipboard(activity, currentPageUrl.getText().toString());
        ToastUtils.show(activity, R.string.menu_copy_succeed);
        break;
      // Copies the current URL into the input for editing, with the cursor at the end instead of
      // the text being selected.
      case R.id.current_page_info_edit:
        urlInput.setText(currentPageUrl.getText().toString());
        urlInput.setSelection(urlInput.length());
        break;
    }
  }

  /**
   * Sends the text through the system share chooser as plain text, with a fixed subject string.
   */
  private void shareText(String text) {
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.ac_share));
    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_web_page)));
  }

  @Override
  public void afterTextChanged(Editable s) {}

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The keyboard helper popup is dismissed on a switch to landscape, because onGlobalLayout only
    // repositions it in portrait.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && helpPopup != null) {
      helpPopup.dismiss();
    }
  }

  @Override
  public void onDestroyView() {
    // Detaches the text listener before the views go away so no later text change reaches the
    // freed views. It then closes the popups and the layout listener through dismissPopups.
    if (urlInput != null) {
      urlInput.removeTextChangedListener(this);
    }
    dismissPopups();
    super.onDestroyView();
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Returns false and lets the editor handle the action unless it is one of the five IME actions
    // listed or an Enter key-down event. For example, IME_ACTION_SEARCH submits, and a null event
    // with an unlisted action does not.
    if ((actionId != EditorInfo.IME_ACTION_GO
        && actionId != EditorInfo.IME_ACTION_DONE
        && actionId != EditorInfo.IME_ACTION_NEXT
        && actionId != EditorInfo.IME_ACTION_SEND
        && actionId != EditorInfo.IME_ACTION_SEARCH
        && (event == null || event.getAction() != KeyEvent.ACTION_DOWN
            || event.getKeyCode() != KeyEvent.KEYCODE_ENTER))) {
      return false;
    }
    submitQuery(TextUtil.getText(urlInput));
    return true;
  }

  @Override
  public void onGlobalLayout() {
    // Compares the root view's height with the bottom of the visible window frame to estimate the
    // keyboard height. For example, a root of 2000 px with a visible bottom of 1200 px gives 800
    // px, so the helper popup is placed at 1200.
    if (activity.getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_PORTRAIT) {
      Rect visibleFrame = new Rect();
      urlInput.getWindowVisibleDisplayFrame(visibleFrame);
      int rootHeight = urlInput.getRootView().getHeight();
      int visibleHeight = visibleFrame.bottom;
      updateKeyboardPopup(rootHeight - visibleHeight, visibleHeight);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Keep the keyboard state in line with whether the helper bar was showing
    if (helpPopup != null && helpPopup.isShowing()) {
      activity.getWindow()
          .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    } else {
      activity.getWindow()
          .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
  }

  @Override
  public void onTextChanged(CharSequence text, int start, int before, int count) {
    // The setText in onViewCreated runs this before the history has loaded, while records is still
    // empty; onDataLoaded filters again once it has. A NullPointerException is caught here, so the
    // rest of the update for that change is skipped.
    try {
      // Any edit leaves label edit mode, so a pending delete mode never stays on while the user
      // types.
      exitLabelEditMode();
      if (TextUtils.isEmpty(text)) {
        mainIconMic.setVisibility(View.VISIBLE);
        mainIconClear.setVisibility(View.GONE);
        mainTextCancel.setVisibility(View.VISIBLE);
        mainIconSearch.setVisibility(View.GONE);
        // On empty text the full list is restored to the adapter but the list itself is hidden,
        // and the label cloud comes back only if history exists.
        historyAdapter.setItems(records);
        historyRecord.setVisibility(View.GONE);
        if (!records.isEmpty()) {
          labelWrap.setVisibility(View.VISIBLE);
        }
      } else {
        mainIconMic.setVisibility(View.GONE);
        mainIconClear.setVisibility(View.VISIBLE);
        mainTextCancel.setVisibility(View.GONE);
        mainIconSearch.setVisibility(View.VISIBLE);
        historyRecord.setVisibility(View.VISIBLE);
        labelWrap.setVisibility(View.GONE);
        // Matching is case-insensitive and by substring, and empty records are skipped. For
        // example, "wiki" matches "Open Wikipedia". The adapter always receives a fresh list, so
        // records itself is never changed by filtering.
        List<String> filteredRecords;
        synchronized (HistoryAdapter.class) {
          filteredRecords = new ArrayList<>();
          for (String record : records) {
            if (!TextUtils.isEmpty(record)
                && record.toUpperCase().contains(text.toString().toUpperCase())) {
              filteredRecords.add(record);
            }
          }
          historyAdapter.setItems(filteredRecords);
        }
      }
      // Both the category row and the current-page row are updated on every keystroke, using the
      // same private-mode rules as onViewCreated.
      assistSearchLayout.setVisibility(
          isPrivateMode() ? SearchUrls.getAssistSearchVisibility(text.toString()) : View.GONE);
      updateCurrentPageInfo();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void applyTheme() {
    super.applyTheme();
    // Tints the mic and search icons and colors the Cancel text with fixed ARGB values chosen by
    // night mode. The StateSet.WILD_CARD entry applies one color in every view state.
    ImageViewCompat.setImageTintList(
        mainIconMic,
        new ColorStateList(
            new int[][] {StateSet.WILD_CARD},
            new int[] {ThemeManager.getInstance().isNightMode() ? -11775396 : -12434878}));
    ImageViewCompat.setImageTintList(
        mainIconSearch,
        new ColorStateList(
            new int[][] {StateSet.WILD_CARD},
            new int[] {ThemeManager.getInstance().isNightMode() ? -11775396 : -10066330}));
    mainTextCancel.setTextColor(
        ThemeManager.getInstance().isNightMode() ? -11775396 : -10066330);
    updateSearchButtonBackground();
  }

  /**
   * Loads the raw text as given, leaving URL versus search-term handling to BrowserController. It
   * then stores the trimmed text as a type-1 history item, but only while ScreenshotPolicy is not
   * enabled. Afterwards it closes popups and leaves the screen, so it must not be called when the
   * screen should stay open.
   */
  public void submitQuery(String query) {
    BrowserController.getInstance().loadUrl(query, false);
    hideKeyboard();
    if (!ScreenshotPolicy.getInstance().isEnabled()) {
      final SearchHistoryItem item = new SearchHistoryItem();
      item.setTitle(query.trim());
      item.setUrl(query.trim());
      item.setTime(System.currentTimeMillis());
      item.setType(1);
      BackgroundTask.execute(
          new Runnable() {
            @Override
            public void run() {
              BrowserDatabase.getInstance().addSearchHistory(item);
            }
          });
    }
    dismissPopups();
    activity.onBackPressed();
  }

  // Shows the input helper bar above the soft keyboard while it is open
  private void updateKeyboardPopup(int heightDifference, int visibleHeight) {
    if (helpPopup == null) {
      helpPopup = new EditorHelpPopup(activity, urlInput);
    }
    // A difference of at least 200 px counts as the keyboard being open. An already showing popup
    // is moved only when the visible bottom has changed, and a smaller difference dismisses it.
    if (heightDifference >= 200) {
      if (helpPopup.isShowing()) {
        if (visibleHeight != helpPopup.getAnchorY()) {
          helpPopup.updatePosition(visibleHeight);
        }
      } else {
        helpPopup.show(visibleHeight);
      }
    } else {
      helpPopup.dismiss();
    }
  }

  private void showSpeechUnavailableDialog() {
    // Builds the dialog only if none exists or the earlier one is closed. Its positive button
    // opens the speech app's download page through an ACTION_VIEW intent.
    if (dialog == null || !dialog.isShowing()) {
      final AlertDialogHelper.CustomAlertDialogParams params =
          BrowserUtils.createThemedDialog(activity);
      params.title = getString(R.string.tips);
      params.message = getString(R.string.download_speech);
      params.negativeText = getString(R.string.cancel);
      params.positiveText = getString(R.string.download);
      params.positiveListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              Uri uri =
                  Uri.parse(
                      "https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox");
              Intent intent = new Intent(Intent.ACTION_VIEW, uri);
              startActivity(intent);
            }
          };
      params.negativeListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          };
      dialog = new AlertDialogHelper(activity, params);
      dialog.show();
    }
  }

  /**
   * The paste menu appears only when the clipboard has text and the input is empty or unavailable,
   * so tapping an input that already has text does nothing here.
   */
  private void showPasteMenu(View view) {
    final String clipboardText = ClipboardHelper.getClipboardText(activity);
    if (TextUtils.isEmpty(clipboardText)) {
      return;
    }
    if (urlInput == null || urlInput.getText() == null || TextUtils.isEmpty(urlInput.getText())) {
      pasteMenu = new PasteMenu(activity);
      pasteMenu.setOnItemClickListener(
          new PasteMenu.OnItemClickListener() {
            @Override
            public void onItemClick(PasteMenu menu, View view) {
              menu.dismiss();
              urlInput.setText(clipboardText);
              urlInput.setSelection(clipboardText == null ? 0 : clipboardText.length());
              // Both menu items paste the clipboard text, and only the item tagged "PasteAndGo"
              // also submits it right away.
              if ("PasteAndGo".equals(view.getTag())) {
                submitQuery(TextUtil.getText(urlInput));
              }
            }
          });
      pasteMenu.show(view);
    }
  }

  /**
   * Closes the soft keyboard and the helper popup together, so the popup is never left floating
   * without a keyboard.
   */
  private void hideKeyboard() {
    DialogBuilder.hideKeyboard(urlInput, activity);
    if (helpPopup != null) {
      helpPopup.dismiss();
    }
  }

  private void searchWith(String query, int engine) {
    String encodedQuery;
    // The query is URL-encoded as UTF-8 before it goes into an engine URL; for example, "cats &
    // dogs" becomes "cats+%26+dogs". If encoding throws, the raw text is used instead.
    try {
      encodedQuery = URLEncoder.encode(query, "utf-8");
    } catch (Exception e) {
      e.printStackTrace();
      encodedQuery = query;
    }
    String searchUrl;
    switch (engine) {
      case 0:
        searchUrl = SearchUrls.getImageSearchUrl(encodedQuery);
        break;
      case 1:
        searchUrl = SearchUrls.getVideoSearchUrl(encodedQuery);
        break;
      case 2:
        searchUrl = SearchUrls.getWikiSearchUrl(encodedQuery);
        break;
      case 3:
        searchUrl = SearchUrls.getNewsSearchUrl(encodedQuery);
        break;
      case 4:
        searchUrl = SearchUrls.getShoppingSearchUrl(encodedQuery);
        break;
      // An engine code outside 0 to 4 loads the encoded query itself as the URL.
      default:
        searchUrl = encodedQuery;
        break;
    }
    BrowserController.getInstance().loadUrl(searchUrl, false);
    hideKeyboard();
    // The raw trimmed query is stored as history, not the encoded one or the engine URL, under the
    // same ScreenshotPolicy condition as submitQuery.
    if (!ScreenshotPolicy.getInstance().isEnabled()) {
      final SearchHistoryItem item = new SearchHistoryItem();
      item.setTitle(query.trim());
      item.setUrl(query.trim());
      item.setTime(System.currentTimeMillis());
      item.setType(1);
      BackgroundTask.execute(
          new Runnable() {
            @Override
            public void run() {
              BrowserDatabase.getInstance().addSearchHistory(item);
            }
          });
    }
    dismissPopups();
    activity.onBackPressed();
  }

  public boolean isLabelEditing() {
    return stackLabelView.isEditable();
  }

  public void dismissPopups() {
    // Removing the layout listener stops onGlobalLayout from showing the helper popup again after
    // the screen has been left. urlInput must already be set when this runs.
    urlInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    if (helpPopup != null) {
      helpPopup.dismiss();
    }
    if (pasteMenu != null && pasteMenu.isShowing()) {
      pasteMenu.dismiss();
    }
  }

  public void startVoiceSearch() {
    try {
      // Starts the speech recognizer with a free-form language model and a prompt string. If no
      // activity can handle the intent, the exception is caught and the download dialog is shown
      // instead.
      Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      intent.putExtra(
          RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.starting_speech));
      startActivityForResult(intent, speechRequestCode);
    } catch (Exception e) {
      e.printStackTrace();
      showSpeechUnavailableDialog();
    }
  }

  /**
   * Leaves edit mode and restores the clear button's normal theme tint, undoing the red filter set
   * on entry.
   */
  public void exitLabelEditMode() {
    if (isLabelEditing()) {
      stackLabelView.setEditable(false);
      ThemeManager.getInstance().tintIcon(btnClear, true);
    }
  }

  /**
   * Shows whatever list setItems last gave it, which is the full history or a filtered copy. Every
   * change redraws the whole list.
   */
  private class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<String> items;

    public List<String> getItems() {
      return items;
    }

    public void setItems(List<String> items) {
      this.items = items;
      notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
      // A null list counts as zero rows, so the RecyclerView can be attached before any history
      // has loaded.
      return (items != null && items.size() != 0) ? items.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((HistoryViewHolder) holder).bind();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new HistoryViewHolder(
          LayoutInflater.from(activity).inflate(R.layout.search_history_item, parent, false));
    }
  }

  private class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    TextView titleText;
    AppCompatImageView putButton;
    private String currentText;

    HistoryViewHolder(View itemView) {
      super(itemView);
      titleText = itemView.findViewById(R.id.title);
      putButton = itemView.findViewById(R.id.btn_put_txt);
      itemView.setOnClickListener(this);
      putButton.setOnClickListener(this);
    }

    /**
     * Reads its text from the adapter's current list at its adapter position, and re-applies the
     * theme to each bound row. The shown title is cut to the length in R.integer.restrict; for
     * example, with a limit of 30, a 45-character entry shows its first 30 characters.
     */
    public void bind() {
      ThemeManager.getInstance().applyTheme(itemView);
      currentText = historyAdapter.getItems().get(getAdapterPosition());
      final int maxLength = activity.getResources().getInteger(R.integer.restrict);
      if (currentText.length() > maxLength) {
        titleText.setText(currentText.substring(0, maxLength));
      } else {
        titleText.setText(currentText);
      }
    }

    @Override
    public void onClick(View v) {
      // The arrow button copies the entry into the input for further editing. A tap anywhere else
      // on the row submits the full entry, even when the shown title was shortened.
      if (v.getId() == R.id.btn_put_txt) {
        urlInput.setText(currentText);
        urlInput.setSelection(currentText.length());
      } else {
        submitQuery(currentText);
      }
    }
  }
}

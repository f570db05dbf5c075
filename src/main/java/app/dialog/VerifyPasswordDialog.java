/*
 * Shows a full-screen PIN pad over the current window and checks the typed PIN against the stored
 * secret mode password. A right PIN marks the dialog verified, calls onVerified and dismisses it.
 * Every other way out (toolbar back, the pad's cancel, a plain dismiss) goes through dismiss and
 * reports onCancel. The window is styled in the constructor, the views are built and themed in
 * onCreate, and fillScreen runs again on show and refresh so the window keeps its full size.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.prisario.browser.view.NumLockPanel;

import app.browser.util.AppPrefs;
import common.WindowStyler;
import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

public class VerifyPasswordDialog extends Dialog {
   private final Context context;
   private NumLockPanel numLockPanel;
   private View contentView;
   private VerifyListener listener;
   private Toolbar toolbar;
   /** Set on a right PIN; a dismiss without it counts as cancel. */
   private boolean verified;

   public interface VerifyListener {
      void onVerified();
      void onCancel();
   }

   public VerifyPasswordDialog(Context context) {
      super(context);
      this.context = context;
      Window window = getWindow();
      if (window != null) {
         window.setWindowAnimations(R.style.dialog_anim_translate_r2t_style);
         window.setBackgroundDrawableResource(android.R.color.transparent);
         WindowManager.LayoutParams attributes = window.getAttributes();
         // Assigning replaces any flags already on the window. Not touch modal lets touches
         // outside the dialog's window go to the windows behind it.
         attributes.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
         // From API 28 the layout may extend into a display cutout along the short edges.
         if (Build.VERSION.SDK_INT >= 28) {
            WindowStyler.setLayoutInDisplayCutoutMode(attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
         }
         attributes.systemUiVisibility = 67110656;
         attributes.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;
         window.setAttributes(attributes);
      }
      // Sizes the window before it is first shown; show() repeats this.
      fillScreen();
   }

   /**
    * Clears the entry and restores the default hint, so the next show starts empty even after a
    * failed attempt. A dismiss without a right PIN (back, cancel key) reports onCancel.
    */
   public void dismiss() {
      // Read before verified is cleared and before super.dismiss() hides the window. Dismissing a
      // dialog that is already hidden reports nothing.
      boolean cancelled = !verified && isShowing();
      verified = false;
      super.dismiss();
      numLockPanel.resetInput();
      numLockPanel.setHintText(R.string.verify_password);
      if (cancelled && listener != null) {
         listener.onCancel();
      }
   }

   public void setVerifyListener(VerifyListener listener) {
      this.listener = listener;
   }

   public void refresh() {
      fillScreen();
   }

   /**
    * After a configuration change: full size again and the status-bar spacer re-measured.
    */
   public void updateLayout() {
      refresh();
      if (contentView != null) {
         adjustTopMargin(contentView);
      }
   }

   public void applyTheme() {
      ThemeManager.getInstance().applyTheme(contentView);
      ThemeManager.getInstance().applyToolbarTheme(toolbar, ThemeManager.getInstance().getPrimaryColor());
      if (contentView != null) {
         contentView.setBackgroundColor(ThemeManager.getInstance().isNightMode() ? -14408409 : -11514032);
      }
   }

   @SuppressLint("InflateParams")
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.contentView = getLayoutInflater().inflate(R.layout.dialog_verify_password, null);
      setContentView(this.contentView);
      setCanceledOnTouchOutside(false);

      toolbar = findViewById(R.id.verify_password_toolbar);
      // Both the toolbar back arrow and the pad's cancel go through dismiss(), so each reports
      // onCancel.
      toolbar.setNavigationOnClickListener(view -> dismiss());

      numLockPanel = findViewById(R.id.num_lock_panel);
      numLockPanel.setOnCancelListener(() -> dismiss());
      numLockPanel.setInputListener(new NumLockPanel.InputListener() {
         public void onInputFinished(String password) {
            // When no password is stored the lookup gives null, which never equals the typed PIN,
            // so every entry then fails.
            if (password.equals(AppPrefs.getInstance().getString("prisario_secret_mode_password", null))) {
               if (listener != null) {
                  // Set before onVerified and dismiss() so the dismiss that follows is not
                  // reported as a cancel. With no listener set, a right PIN leaves the dialog
                  // open.
                  verified = true;
                  listener.onVerified();
                  dismiss();
               }
            } else {
               // The error hint stays until the next keystroke, when onFirstInput puts the
               // default hint back.
               numLockPanel.setHintText(R.string.password_error);
               numLockPanel.shakeDots();
            }
         }
         public void onFirstInput() {
            numLockPanel.setHintText(R.string.verify_password);
         }
      });
      numLockPanel.setHintText(R.string.verify_password);
      adjustTopMargin(this.contentView);
      applyTheme();
   }

   private void adjustTopMargin(View rootView) {
      View marginView = rootView.findViewById(R.id.action_bar_margin_top);
      if (marginView != null) {
         ViewGroup.LayoutParams layoutParams = marginView.getLayoutParams();
         // A spacer without params gets full width here, and its height is set below.
         if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
         }
         // The height is zero when the app runs full screen, since there is no status bar to
         // clear; otherwise it is the status bar height, so a 24 px bar gives a 24 px spacer.
         layoutParams.height = AppPrefs.getInstance().getBoolean("prisario_is_full_sceen", false)
            ? 0 : WindowStyler.getStatusBarHeight(this.context);
         marginView.setLayoutParams(layoutParams);
      }
   }

   private void fillScreen() {
      Window window = getWindow();
      if (window != null) {
         WindowManager.LayoutParams lp = window.getAttributes();
         lp.width = WindowManager.LayoutParams.MATCH_PARENT;
         lp.height = WindowManager.LayoutParams.MATCH_PARENT;
         window.setAttributes(lp);
      }
   }
   public void show() {
      // Runs after super.show() so the window that is now showing is set to fill the screen.
      super.show();
      fillScreen();
   }
}

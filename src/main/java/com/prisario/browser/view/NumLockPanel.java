/*
 * A four-digit PIN entry panel built entirely in code: a content column holding a hint and four
 * indicator dots, plus a grid keypad whose key order and placement follow the device orientation.
 * Digit keys append to an input buffer and fill the matching dot, and at four digits the input
 * listener receives the value after a short delay. One key cancels when nothing is typed and
 * deletes the last digit otherwise. On a configuration change the keys, padding and weights are
 * recomputed and the same hint, dot row and keypad views are reattached, so typed input survives.
 * shakeDots animates the dot row and then clears the input.
 */
package com.prisario.browser.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.gridlayout.widget.GridLayout;

import java.util.ArrayList;
import java.util.List;

import app.browser.util.BrowserUtils;

import theme.ThemeManager;

import privacy.explorer.fast.safe.browser.R;

import util.TaskScheduler;

public class NumLockPanel extends LinearLayout {
    /**
     * Configuration orientation constant: portrait stacks the content above the keypad, and
     * landscape places the two side by side.
     */
    private int orientation;
    /**
     * Replaced by each rebuildLayout, so it refers to the cancel key currently in the keypad.
     */
    private TextView cancelView;
    private final Context context;
    private final int itemSize;
    private final int strokeWidth;
    /**
     * The four indicator dots, created once; dot i shows whether digit i has been entered.
     */
    private final ArrayList<PinDotView> dots;
    private InputListener inputListener;
    /**
     * Digits typed so far, 0 to 4 characters; it is kept across layout rebuilds.
     */
    private final StringBuilder inputBuffer;
    /**
     * Key labels in grid order, row by row; "X" marks the cancel/delete key and "" a hidden spacer
     * cell.
     */
    private String[] keys;
    /**
     * Translucent dark grey fill for the circle behind each digit key.
     */
    private final int keyBackgroundColor;
    private GridLayout keypad;
    private final float hintSize;
    private final int resultItemSize;
    private final float numberSize;
    private final float cancelSize;
    private CancelListener cancelListener;
    private LinearLayout dotRow;
    private LinearLayout contentLayout;
    /**
     * Keypad height in portrait; in landscape the keypad fills the height and shares the width by
     * weight.
     */
    private final int portHeight;
    private final int paddingLeftPort;
    private final int paddingRightPort;
    private final int paddingLeftLand;
    private final int paddingTopLand;
    private final int paddingRightLand;
    private final int paddingBottomLand;
    private TextView hintView;

    public NumLockPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumLockPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        keyBackgroundColor = Color.parseColor("#B2333333");
        portHeight = getResources().getDimensionPixelSize(R.dimen.nlp_height_port);
        itemSize = getResources().getDimensionPixelSize(R.dimen.nlp_item_size);
        paddingLeftPort = getResources().getDimensionPixelSize(R.dimen.nlp_padding_left_port);
        paddingRightPort = getResources().getDimensionPixelSize(R.dimen.nlp_padding_right_port);
        paddingLeftLand = getResources().getDimensionPixelSize(R.dimen.nlp_padding_left_land);
        paddingTopLand = getResources().getDimensionPixelSize(R.dimen.nlp_padding_top_land);
        paddingRightLand = getResources().getDimensionPixelSize(R.dimen.nlp_padding_right_land);
        paddingBottomLand = getResources().getDimensionPixelSize(R.dimen.nlp_padding_bottom_land);
        hintSize = context.getResources().getDimensionPixelSize(R.dimen.nlp_hint_size);
        resultItemSize = context.getResources().getDimensionPixelSize(R.dimen.nlp_result_item_size);
        numberSize = context.getResources().getDimensionPixelSize(R.dimen.nlp_number_size);
        cancelSize = context.getResources().getDimensionPixelSize(R.dimen.nlp_cancel_size);
        // 1dp converted once to pixels, used as the outline width of the dots.
        strokeWidth = BrowserUtils.dpToPx(context, 1);
        dots = new ArrayList<>();
        inputBuffer = new StringBuilder();
        setGravity(Gravity.CENTER);
        // applyOrientation must run before rebuildLayout, because it fills the keys array the
        // keypad is built from.
        orientation = context.getResources().getConfiguration().orientation;
        applyOrientation();
        rebuildLayout();
    }

    private void applyOrientation() {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait is 3 columns with 0 centred on the bottom row, a blank cell to its left and
            // the delete key to its right; landscape is 4 columns, with "X" at index 3 ending the
            // first row and "0" at index 11 ending the third.
            keys = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "X"};
        } else {
            keys = new String[]{"1", "2", "3", "X", "4", "5", "6", "", "7", "8", "9", "0"};
        }
        setOrientation(orientation);
        // Portrait pads only the left and right; landscape pads all four sides.
        setPadding(orientation == Configuration.ORIENTATION_PORTRAIT ? paddingLeftPort : paddingLeftLand,
                orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : paddingTopLand,
                orientation == Configuration.ORIENTATION_PORTRAIT ? paddingRightPort : paddingRightLand,
                orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : paddingBottomLand);
    }

    public void deleteLast() {
        // Empty input has nothing to delete, and this also guards the dots index below.
        if (inputBuffer.length() == 0) {
            return;
        }
        // The last digit's dot is at index length - 1; e.g. with 3 digits, dot 2 goes back to an
        // outline.
        dots.get(inputBuffer.length() - 1).strokeDot();
        inputBuffer.deleteCharAt(inputBuffer.length() - 1);
        // Once the buffer is empty the key shows cancel again, matching the click handler, which
        // cancels on empty input.
        if (inputBuffer.length() == 0) {
            cancelView.setText(R.string.cancel);
        }
    }

    public void rebuildLayout() {
        // Every child is detached and re-added, but the content column, hint and dot row are
        // reused once created, so hint text and dot states survive. Their colour is set only at
        // creation, while the keypad cells are recreated each time.
        removeAllViews();
        int numberColor = ThemeManager.getInstance().getTextColor();
        if (contentLayout == null) {
            contentLayout = new LinearLayout(context);
            // In landscape the content column gets width 0 and weight 2 against the keypad's 3, so
            // it takes two fifths of the width.
            LayoutParams contentParams = orientation == Configuration.ORIENTATION_PORTRAIT ? new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT) : new LayoutParams(0, LayoutParams.MATCH_PARENT, 2);
            contentLayout.setGravity(Gravity.CENTER);
            contentLayout.setOrientation(VERTICAL);
            contentLayout.setLayoutParams(contentParams);
        } else {
            // Existing params are edited in place and set again, so the new orientation's width,
            // height and weight take effect.
            contentLayout.removeAllViews();
            LayoutParams contentParams = (LayoutParams) contentLayout.getLayoutParams();
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                contentParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                contentParams.weight = 0;
                contentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                contentParams.width = 0;
                contentParams.weight = 2;
                contentParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            contentLayout.setLayoutParams(contentParams);
        }
        //hintView
        if (hintView == null) {
            hintView = new TextView(context);
            LayoutParams hintParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            hintParams.gravity = Gravity.CENTER_HORIZONTAL;
            hintParams.bottomMargin = BrowserUtils.dpToPx(context, 24);
            hintView.setLayoutParams(hintParams);
            hintView.setTextColor(numberColor);
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintSize);
        }
        contentLayout.addView(hintView);
        //dotRow
        if (dotRow == null) {
            dotRow = new LinearLayout(context);
            LayoutParams dotRowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            dotRowParams.gravity = Gravity.CENTER_HORIZONTAL;
            dotRowParams.bottomMargin = BrowserUtils.dpToPx(context, 24);
            dotRow.setLayoutParams(dotRowParams);
            // Exactly four dots, matching the four-digit limit in the key handler; they start as
            // outlines.
            for (int i = 0; i < 4; i++) {
                PinDotView dot = new PinDotView(context);
                dot.strokeDot();
                dot.setPaintColor(numberColor);
                dots.add(dot);
                LayoutParams dotParams = new LayoutParams(resultItemSize, resultItemSize);
                dotParams.leftMargin = dotParams.rightMargin = BrowserUtils.dpToPx(context, 16);
                dot.setLayoutParams(dotParams);
                dotRow.addView(dot);
            }
        }
        contentLayout.addView(dotRow);
        // Content is added before the keypad, so it comes first: on top in portrait, on the left
        // in landscape.
        addView(contentLayout);
        //keypad
        if (keypad == null) {
            keypad = new GridLayout(context);
            LayoutParams keypadParams = orientation == Configuration.ORIENTATION_PORTRAIT ? new LayoutParams(LayoutParams.MATCH_PARENT, portHeight) : new LayoutParams(0, LayoutParams.MATCH_PARENT, 3);
            keypadParams.gravity = Gravity.CENTER;
            keypad.setLayoutParams(keypadParams);
        } else {
            // Old cells are removed because key order and column count change with orientation;
            // fresh cells are built below.
            keypad.removeAllViews();
            LayoutParams keypadParams = (LayoutParams) keypad.getLayoutParams();
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                keypadParams.width = LayoutParams.MATCH_PARENT;
                keypadParams.weight = 0;
                keypadParams.height = portHeight;
            } else {
                keypadParams.width = 0;
                keypadParams.weight = 3;
                keypadParams.height = LayoutParams.MATCH_PARENT;
            }
            keypad.setLayoutParams(keypadParams);
        }

        int columnCount = orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 4;
        keypad.setColumnCount(columnCount);
        for (int i = 0; i < keys.length; i++) {
            FrameLayout cell = new FrameLayout(context);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            // Cell i goes to row i / columns and column i % columns, and weight 1 shares the grid
            // evenly; e.g. in portrait "0" at index 10 lands in row 3, column 1.
            lp.rowSpec = GridLayout.spec(i / columnCount, 1f);
            lp.columnSpec = GridLayout.spec(i % columnCount, 1f);
            cell.setLayoutParams(lp);
            FrameLayout.LayoutParams keyParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Every key view is a fixed itemSize square centred in its cell.
            keyParams.width = keyParams.height = itemSize;
            keyParams.gravity = Gravity.CENTER;
            if (keys[i].equals("X")) {
                // A new cancel key is made on each rebuild, and its label reflects any input
                // already typed.
                cancelView = new TextView(context);
                cancelView.setText(inputBuffer.length() == 0 ? R.string.cancel : R.string.delete);
                cancelView.setTextColor(numberColor);
                cancelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelSize);
                cancelView.setGravity(Gravity.CENTER);
                cancelView.setLayoutParams(keyParams);
                cancelView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With empty input the key cancels, so a CancelListener must be set before
                        // the user can tap it; it is called without a null check.
                        if (inputBuffer.length() == 0) {
                            cancelListener.onCancel();
                        } else {
                            deleteLast();
                        }
                    }
                });
                cell.addView(cancelView);
            } else {
                // A digit cell stacks a filled circle and a same-sized label; the label is added
                // last, so it sits on top and takes the clicks.
                PinDotView dot = new PinDotView(context);
                dot.setPaintColor(keyBackgroundColor);
                dot.setLayoutParams(keyParams);
                cell.addView(dot);

                TextView label = new TextView(context);
                label.setText(keys[i]);
                label.setTextColor(numberColor);
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, numberSize);
                label.setGravity(Gravity.CENTER);
                label.setLayoutParams(keyParams);
                label.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps past four digits are ignored, so the buffer never outgrows the four
                        // dots.
                        if (inputBuffer.length() < 4) {
                            // onFirstInput fires only for a digit entered into an empty buffer,
                            // including after each reset.
                            if (inputBuffer.length() == 0 && inputListener != null) {
                                inputListener.onFirstInput();
                            }
                            cancelView.setText(R.string.delete);
                            // The value is built from the label text, so the strings in keys are
                            // exactly the characters the listener receives.
                            inputBuffer.append(label.getText());
                            dots.get(inputBuffer.length() - 1).fillDot();

                            if (inputBuffer.length() == 4 && inputListener != null) {
                                // The callback runs about 100 ms later through TaskScheduler,
                                // after the fourth dot has been filled, and it reads the buffer
                                // when it runs rather than when it was scheduled.
                                TaskScheduler.getInstance().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        inputListener.onInputFinished(inputBuffer.toString());
                                    }
                                }, 100);
                            }
                        }
                    }
                });
                cell.addView(label);
            }
            // Empty labels become INVISIBLE cells, which keep their grid slot, so the keys after
            // them stay in position.
            if (TextUtils.isEmpty(keys[i])) {
                cell.setVisibility(INVISIBLE);
            }
            keypad.addView(cell);
        }
        addView(keypad);
    }

    public void resetInput() {
        // Outlines every dot and empties the buffer; delete(0, 4) covers all of it, since the
        // buffer never exceeds four characters.
        for (int i = 0; i < dots.size(); i++) {
            dots.get(i).strokeDot();
        }
        inputBuffer.delete(0, 4);
        cancelView.setText(R.string.cancel);
    }

    public void shakeDots() {
        List<Animator> list = new ArrayList<>();
        // Translation values are in pixels: the row swings from 45 down to 15 each way and settles
        // at 0 over 300 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(dotRow, "translationX", -45, 45, -30, 30, -15, 15, 0);
        animator.setDuration(300);
        list.add(animator);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(list);
        set.start();
        // The listener is added after start(), but the set ends asynchronously, so onAnimationEnd
        // still runs and clears the input once the shake finishes.
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                resetInput();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs when the configuration changes without the view being recreated; the new
        // orientation must be stored before applyOrientation and rebuildLayout read it.
        orientation = newConfig.orientation;
        applyOrientation();
        rebuildLayout();
    }

    /**
     * hintView exists from construction onward and is reused across rebuilds, so the text set here
     * persists.
     */
    public void setHintText(int resId) {
        hintView.setText(resId);
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setOnCancelListener(CancelListener l) {
        this.cancelListener = l;
    }

    /**
     * onFirstInput is called when a digit enters an empty buffer, and onInputFinished with the
     * four-digit string about 100 ms after the fourth digit.
     */
    public interface InputListener {
        void onFirstInput();

        void onInputFinished(String value);
    }

    /**
     * Called when the cancel key is tapped with no digits entered.
     */
    public interface CancelListener {
        void onCancel();
    }

    /**
     * 支持填充和描边的密码圆点控件类
     */
    public class PinDotView extends AppCompatImageView {
        /**
         * Size from the last onSizeChanged; draw takes the radius from width alone, so the circle
         * assumes a square view.
         */
        private int width, height;
        private Paint paint;

        public PinDotView(Context context) {
            this(context, null);
        }

        public PinDotView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public PinDotView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initPaint();
        }

        public void initPaint() {
            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // Only matters in STROKE mode; it reads the enclosing panel's strokeWidth, so a
            // PinDotView can only be created through a NumLockPanel instance.
            paint.setStrokeWidth(strokeWidth);
            paint.setAntiAlias(true);
        }

        /**
         * Filled and outlined dots differ only in paint style; invalidate redraws with the new
         * style.
         */
        public void fillDot() {
            paint.setStyle(Paint.Style.FILL);
            invalidate();
        }

        @Override
        public void draw(Canvas canvas) {
            // The circle is drawn before super.draw, so any image content goes on top; its radius
            // is half the width minus 6 pixels, e.g. 14px for a 40px view.
            canvas.drawCircle(width / 2f, height / 2f, width / 2f - 6, paint);
            super.draw(canvas);
        }

        public void strokeDot() {
            paint.setStyle(Paint.Style.STROKE);
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            this.width = w;
            this.height = h;
        }

        /**
         * Unlike fillDot and strokeDot this does not invalidate, so the colour shows at the next
         * redraw.
         */
        public void setPaintColor(int color) {
            paint.setColor(color);
        }
    }

}

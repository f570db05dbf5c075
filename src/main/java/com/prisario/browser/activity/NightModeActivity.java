/*
 * Night-mode settings screen with three options: a follow-the-system switch, an automatic schedule
 * with night and day start times, and a dark filter for web pages. Controls are filled from
 * AppPrefs and AppPreferences on start, and every user change is written back at once. The
 * follow-system and schedule switches turn each other off. Schedule and time changes post a
 * MessageEvent on EventBus. Only dark-filter changes set the flag that makes finish return
 * RESULT_OK.
 */
package com.prisario.browser.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import app.browser.util.AdUtils;
import app.browser.util.AppPrefs;
import app.browser.util.BrowserUtils;
import app.browser.util.IconUtils;

import app.dialog.FilterAlphaPanel;
import app.dialog.TimePickerPanel;

import com.prisario.browser.activity.base.WebBaseActivity;

import org.greenrobot.eventbus.EventBus;

import event.MessageEvent;

import prefs.AppPreferences;

import privacy.explorer.fast.safe.browser.R;

import theme.ThemeManager;

import common.DensityUtils;

public class NightModeActivity extends WebBaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Set only by the dark filter switch and the filter panel, and read in finish.
     */
    private boolean settingsChanged = false;
    private SwitchCompat followSystemSwitch;
    private SwitchCompat autoNightSwitch;
    private SwitchCompat darkFilterSwitch;
    private TextView dayStartText;
    private TextView nightStartText;
    /**
     * Full pixel height of the time rows, which the animation scales from. For example, 153 dp on
     * a 3x screen is 459 px.
     */
    private float expandedHeight;
    private View autoTimeLayout;
    /**
     * The latest height animation, kept so the next call can cancel it.
     */
    private ValueAnimator timeLayoutAnimator;
    private TimePickerPanel nightTimePicker;
    private TimePickerPanel dayTimePicker;
    private Toolbar toolbar;

    /**
     * Uses startActivityForResult so the caller receives the result set in finish under this
     * request code.
     */
    public static void start(AppCompatActivity activity) {
        Intent intent = new Intent(activity, NightModeActivity.class);
        activity.startActivityForResult(intent, 2000);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_night_mode;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Computed before anything can animate, since every animation frame reads it.
        expandedHeight = DensityUtils.dpToPx(this, 153f);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.auto_on_night_layout).setOnClickListener(this);
        findViewById(R.id.auto_on_day_layout).setOnClickListener(this);
        findViewById(R.id.web_view_dark_filter_layout).setOnClickListener(this);

        followSystemSwitch = findViewById(R.id.follow_the_system);
        followSystemSwitch.setOnCheckedChangeListener(this);
        autoNightSwitch = findViewById(R.id.auto_on_off_night_mode);
        autoNightSwitch.setOnCheckedChangeListener(this);

        autoTimeLayout = findViewById(R.id.auto_on_off_night_time_layout);
        nightStartText = findViewById(R.id.auto_on_night_time);
        dayStartText = findViewById(R.id.auto_on_day_time);
        darkFilterSwitch = findViewById(R.id.web_view_dark_switch);
        darkFilterSwitch.setOnCheckedChangeListener(this);
        // The listeners are already attached, but these programmatic setChecked calls are ignored
        // by onCheckedChanged because nothing is pressed.
        refreshSwitches();
        // Matches the time rows to the stored schedule with no animation on first show.
        updateTimeLayout(false);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        ThemeManager.getInstance().applyToolbarTheme(toolbar);
        IconUtils.applySwitchTheme(followSystemSwitch, autoNightSwitch, darkFilterSwitch);
    }

    @Override
    public void finish() {
        if (settingsChanged) {
            // Only when the dark filter was touched; otherwise the result is left as it was.
            setResult(RESULT_OK, new Intent());
        }
        super.finish();
    }

    /**
     * Shows the time rows only while the automatic schedule is on. It returns early when
     * visibility already matches, so repeated calls do not replay the animation. A running
     * animation is cancelled first, which settles the visibility it was heading for.
     */
    public void updateTimeLayout(boolean animate) {
        if (timeLayoutAnimator != null) {
            timeLayoutAnimator.cancel();
        }
        boolean show = AppPrefs.getInstance().isAutoNightEnabled();
        if (show && autoTimeLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        if (!show && autoTimeLayout.getVisibility() == View.GONE) {
            return;
        }
        if (animate) {
            ValueAnimator animator;
            if (show) {
                // Showing runs the value from 0 to 1 and hiding runs it from 1 to 0. The same
                // value drives both alpha and height.
                animator = ValueAnimator.ofFloat(0F, 1F);
            } else {
                animator = ValueAnimator.ofFloat(1F, 0F);
            }
            animator.setDuration(300);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = (float) valueAnimator.getAnimatedValue();
                    autoTimeLayout.setAlpha(value);
                    // For example, with expandedHeight 459 px and a value of 0.4, the height
                    // becomes 183 px.
                    int height = (int) (expandedHeight * value);
                    ViewGroup.LayoutParams lp = autoTimeLayout.getLayoutParams();
                    lp.height = height;
                    autoTimeLayout.setLayoutParams(lp);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Made visible at the start so rows that are expanding can be seen while they
                    // grow.
                    autoTimeLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // show is captured when the call begins, so the final visibility follows the
                    // preference as it was then.
                    autoTimeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    autoTimeLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            timeLayoutAnimator = animator;
            animator.start();
        } else {
            // Without animation only visibility changes; the layout height is left as it is.
            autoTimeLayout.setVisibility(show ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Copies every stored setting into its control, with both times formatted through
     * BrowserUtils.formatDuration.
     */
    public void refreshSwitches() {
        followSystemSwitch.setChecked(AppPrefs.getInstance().isNightFollowSystem());
        autoNightSwitch.setChecked(AppPrefs.getInstance().isAutoNightEnabled());
        nightStartText.setText(BrowserUtils.formatDuration(AppPrefs.getInstance().getNightOnTime()));
        dayStartText.setText(BrowserUtils.formatDuration(AppPrefs.getInstance().getDayOnTime()));
        darkFilterSwitch.setChecked(AppPreferences.getInstance().isWebDarkEnabled());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only taps count. The setChecked calls made by refreshSwitches, and the cross-unchecking
        // below, do not write preferences.
        if (compoundButton.isPressed()) {
            int id = compoundButton.getId();
            if (id == R.id.follow_the_system) {
                AppPrefs.getInstance().setNightFollowSystem(isChecked);
                // Turning on follow-system turns off the schedule, both the switch and the
                // preference. That setChecked is not a press, so the schedule switch's own branch
                // does not run.
                if (isChecked) {
                    autoNightSwitch.setChecked(false);
                    AppPrefs.getInstance().setAutoNightEnabled(false);
                }
                // The schedule preference may have just changed to false, so the time rows are
                // rechecked and collapse if needed.
                updateTimeLayout(true);
                // Passes the night bits of the current configuration's uiMode.
                AdUtils.applyUiMode(this, getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK, true);
            } else if (id == R.id.auto_on_off_night_mode) {
                if (isChecked) {
                    followSystemSwitch.setChecked(false);
                    AppPrefs.getInstance().setNightFollowSystem(false);
                }
                // Must be written before updateTimeLayout, which reads this preference to decide
                // whether to show the rows.
                AppPrefs.getInstance().setAutoNightEnabled(isChecked);
                updateTimeLayout(true);
                EventBus.getDefault().post(new MessageEvent(103));
            } else if (id == R.id.web_view_dark_switch) {
                AppPreferences.getInstance().setWebDarkEnabled(isChecked);
                settingsChanged = true;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Set to one of the two cached time panels and shown at the end. The filter row and
        // unknown ids return before that.
        TimePickerPanel timePickerPanel;
        int id = view.getId();
        if (id == R.id.auto_on_night_layout) {
            // Each panel is created once and reused. Its time is reloaded from preferences and its
            // listener replaced on every click, so it always opens at the saved value.
            if (nightTimePicker == null)
                nightTimePicker = new TimePickerPanel(this);
            nightTimePicker.setTime(AppPrefs.getInstance().getNightOnTime());
            nightTimePicker.setOnTimeSetListener(new TimePickerPanel.OnTimeSetListener() {
                @Override
                public void onTimeSet(long time) {
                    nightStartText.setText(BrowserUtils.formatDuration(time));
                    AppPrefs.getInstance().setNightOnTime(time);
                    EventBus.getDefault().post(new MessageEvent(103));
                }
            });
            timePickerPanel = nightTimePicker;
        } else if (id == R.id.auto_on_day_layout) {
            if (dayTimePicker == null) {
                dayTimePicker = new TimePickerPanel(this);
            }
            dayTimePicker.setTime(AppPrefs.getInstance().getDayOnTime());
            dayTimePicker.setOnTimeSetListener(new TimePickerPanel.OnTimeSetListener() {
                @Override
                public void onTimeSet(long time) {
                    dayStartText.setText(BrowserUtils.formatDuration(time));
                    AppPrefs.getInstance().setDayOnTime(time);
                    EventBus.getDefault().post(new MessageEvent(103));
                }
            });
            timePickerPanel = dayTimePicker;
        } else if (id == R.id.web_view_dark_filter_layout) {
            new FilterAlphaPanel(this).show();
            // Set as soon as the panel opens, whether or not the filter value then changes.
            settingsChanged = true;
            return;
        } else {
            return;
        }
        timePickerPanel.show();
    }

    /**
     * Passes the new configuration only to a time panel that is showing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (nightTimePicker != null && nightTimePicker.isShowing()) {
            nightTimePicker.onConfigurationChanged(newConfig);
        }

        if (dayTimePicker != null && dayTimePicker.isShowing()) {
            dayTimePicker.onConfigurationChanged(newConfig);
        }
    }
}

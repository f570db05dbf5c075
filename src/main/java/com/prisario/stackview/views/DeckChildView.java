/*
 * Wraps one inflated card (list or normal layout, chosen by the view mode) and forwards taps to
 * the owning DeckView: the close button goes to dismissTask, the rest of the card to selectTask.
 * onInterceptTouchEvent takes a sideways drag past the touch slop away from the card's children
 * and from the scrolling deck. onTouchEvent then moves and fades the card, and on release either
 * flies it out or springs it back.
 */
package com.prisario.stackview.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.android.webviewlib.CustomWebView;

import holder.TabHolder;

import privacy.explorer.fast.safe.browser.R;

/**
 * One card of the deck: a tab's title, thumbnail and close button (bound by TabHolder). A tap
 * selects the tab; the close button or a sideways swipe removes it.
 */
@SuppressLint("ViewConstructor")
public class DeckChildView extends FrameLayout implements View.OnClickListener {

    private final DeckView deckView;
    private final CustomWebView task;
    private final TabHolder holder;
    /**
     * Distance in px a finger must move sideways before a drag counts as a swipe.
     */
    private final int touchSlop;
    private float downX;
    private boolean swiping;

    public DeckChildView(Context context, DeckView deckView, CustomWebView task, int viewMode) {
        super(context);
        this.deckView = deckView;
        this.task = task;
        View card = LayoutInflater.from(context).inflate(viewMode == DeckView.MODE_LIST
                ? R.layout.item_list_tab : R.layout.item_normal_tab, this, false);
        addView(card);
        holder = new TabHolder(card, null);
        card.setOnClickListener(this);
        holder.closeView.setOnClickListener(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public CustomWebView getTask() {
        return task;
    }

    public void bind(boolean isCurrent) {
        holder.bind(task, isCurrent);
    }

    @Override
    public void onClick(View v) {
        if (v == holder.closeView) {
            deckView.dismissTask(this);
        } else {
            deckView.selectTask(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen X is used because the card itself moves during a swipe, so
                // coordinates taken relative to it would shift under the finger.
                downX = ev.getRawX();
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getRawX() - downX) > touchSlop) {
                    // A sideways drag belongs to the card, not to the scrolling deck.
                    swiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return swiping;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down keeps the later move and up events coming here when no
                // child took the touch.
                downX = ev.getRawX();
                return true;
            case MotionEvent.ACTION_MOVE:
                setTranslationX(ev.getRawX() - downX);
                // Alpha falls with distance: on a 900 px wide card a 300 px drag gives 1 - 300/900
                // ≈ 0.67, reaching 0 at the full width.
                setAlpha(1f - Math.min(1f, Math.abs(getTranslationX()) / getWidth()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                // Past a third of the width the card flies out and its tab is closed.
                if (Math.abs(getTranslationX()) > getWidth() / 3f) {
                    // While updating is set, DeckView ignores taps and dismissals for the 150 ms
                    // flight. It is cleared just before dismissTask, which would otherwise be
                    // ignored too.
                    deckView.updating = true;
                    // signum sends the card a full width out, on the side it was dragged toward.
                    animate().translationX(Math.signum(getTranslationX()) * getWidth()).alpha(0f)
                            .setDuration(150).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            deckView.updating = false;
                            deckView.dismissTask(DeckChildView.this);
                        }
                    });
                } else {
                    animate().translationX(0f).alpha(1f).setDuration(150);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}

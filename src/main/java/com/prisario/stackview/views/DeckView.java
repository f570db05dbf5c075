package com.prisario.stackview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.android.webviewlib.CustomWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scrolling deck of tab cards (one DeckChildView per tab), laid out as a list, an overlapping
 * stack or a grid. The owner hands in its tab list and rebuilds the cards with refresh().
 */
public class DeckView extends ScrollView {

    public static final int MODE_LIST = 0;
    public static final int MODE_STACK = 1;
    public static final int MODE_GRID = 2;

    public interface Callbacks {
        void onTaskClick(CustomWebView task);

        void onTaskDismissed(CustomWebView task);
    }

    /**
     * True while the owner rebuilds the deck or a card flies out; taps are ignored meanwhile.
     */
    public boolean updating;

    private final Map<CustomWebView, DeckChildView> taskViewMap = new HashMap<>();
    private final DeckLayout deckLayout;
    private List<CustomWebView> tasks = new ArrayList<>();
    private CustomWebView currentTask;
    private Callbacks callbacks;
    private int viewMode = MODE_STACK;
    private int viewportHeight;

    public DeckView(Context context) {
        this(context, null);
    }

    public DeckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        deckLayout = new DeckLayout(context);
        addView(deckLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * The list is kept, not copied: refresh() shows what it holds at that time.
     */
    public void setTasks(List<CustomWebView> tasks) {
        this.tasks = tasks;
    }

    public int getViewMode() {
        return viewMode;
    }

    public void setViewMode(int viewMode) {
        if (viewMode < MODE_LIST || viewMode > MODE_GRID) {
            viewMode = MODE_STACK;
        }
        if (this.viewMode == viewMode) {
            return;
        }
        this.viewMode = viewMode;
        // Each mode inflates its own card layout, so every card is made again.
        deckLayout.removeAllViews();
        taskViewMap.clear();
        refresh();
    }

    public Map<CustomWebView, DeckChildView> getTaskViewMap() {
        return taskViewMap;
    }

    /**
     * Drops the cards of tabs no longer in the list, makes cards for new ones and puts them in
     * list order (in the stack a later card lies on top).
     */
    public void refresh() {
        taskViewMap.keySet().retainAll(tasks);
        if (currentTask != null && !tasks.contains(currentTask)) {
            currentTask = null;
        }
        deckLayout.removeAllViews();
        for (CustomWebView task : tasks) {
            DeckChildView child = taskViewMap.get(task);
            if (child == null) {
                child = new DeckChildView(getContext(), this, task, viewMode);
                taskViewMap.put(task, child);
            }
            deckLayout.addView(child);
            child.bind(task == currentTask);
        }
    }

    /**
     * Binds every card again (title, cached thumbnail, mark).
     */
    public void refreshThumbnails() {
        for (DeckChildView child : taskViewMap.values()) {
            child.bind(child.getTask() == currentTask);
        }
    }

    /**
     * Marks the card of the current tab (null marks none).
     */
    public void setCurrentTask(DeckChildView taskView) {
        currentTask = taskView == null ? null : taskView.getTask();
        refreshThumbnails();
    }

    public void scrollToTask(final int index) {
        post(new Runnable() {
            @Override
            public void run() {
                if (index >= 0 && index < deckLayout.getChildCount()) {
                    smoothScrollTo(0, Math.max(0, deckLayout.getChildAt(index).getTop() - deckLayout.gap));
                }
            }
        });
    }

    void selectTask(DeckChildView taskView) {
        if (!updating && callbacks != null) {
            callbacks.onTaskClick(taskView.getTask());
        }
    }

    void dismissTask(DeckChildView taskView) {
        if (!updating && callbacks != null) {
            callbacks.onTaskDismissed(taskView.getTask());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The stack sizes its cards from the visible height.
        viewportHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Places the cards for the current view mode.
     */
    private class DeckLayout extends ViewGroup {
        final int gap;
        private final int rowHeight;
        private final int wideWidth;
        private int childWidth, childHeight, columns, step;

        DeckLayout(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            gap = (int) (8 * density);
            rowHeight = (int) (64 * density);
            wideWidth = (int) (600 * density);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int count = getChildCount();
            int total;
            if (viewMode == MODE_LIST) {
                columns = 1;
                childWidth = width - 2 * gap;
                childHeight = rowHeight;
                total = gap + count * (childHeight + gap);
            } else if (viewMode == MODE_GRID) {
                columns = width >= wideWidth ? 3 : 2;
                childWidth = (width - (columns + 1) * gap) / columns;
                childHeight = childWidth * 4 / 3;
                total = gap + (count + columns - 1) / columns * (childHeight + gap);
            } else {
                columns = 1;
                childWidth = width - 2 * gap;
                childHeight = childWidth * 4 / 3;
                if (viewportHeight > 0) {
                    childHeight = Math.min(childHeight, viewportHeight * 7 / 10);
                }
                // Each card shows its top third above the next one.
                step = childHeight / 3;
                total = count == 0 ? 0 : 2 * gap + (count - 1) * step + childHeight;
            }
            childWidth = Math.max(childWidth, 0);
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, resolveSize(total, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                final int left;
                final int top;
                if (viewMode == MODE_STACK) {
                    left = gap;
                    top = gap + i * step;
                } else {
                    left = gap + i % columns * (childWidth + gap);
                    top = gap + i / columns * (childHeight + gap);
                }
                View child = getChildAt(i);
                child.layout(left, top, left + childWidth, top + childHeight);
            }
        }
    }
}

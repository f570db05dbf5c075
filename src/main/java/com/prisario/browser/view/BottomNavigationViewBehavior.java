/*
 * Moves a bottom bar in step with an AppBarLayout inside a CoordinatorLayout. Layout pins the
 * child to the parent's bottom edge, and each app bar change slides the child down by as much as
 * the app bar has scrolled up.
 */
package com.prisario.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * @ClassName BottomNavigationViewBehavior
 * @Description 底部导航栏的行为监听器（依赖CoordinatorLayout存在的)
 */
@SuppressWarnings("unused")
public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<View> {

    public BottomNavigationViewBehavior() {
        super();
    }

    public BottomNavigationViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();
        if (layoutParams != null) {
            AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) layoutParams.getBehavior();
            if (behavior != null) {
                // The app bar offset is zero or negative as it scrolls away, so negating it moves
                // the child down by the same amount; e.g. offset -56 gives translationY 56.
                child.setTranslationY(-behavior.getTopAndBottomOffset());
            }
        }
        // Returns false because only the translation changed, not the child's laid-out size or
        // position.
        return false;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // Places the child's top at parent height minus child height, e.g. 1920 - 168 = 1752,
        // before the default layout positions it.
        lp.topMargin = parent.getMeasuredHeight() - child.getMeasuredHeight();
        return super.onLayoutChild(parent, child, layoutDirection);
    }

}

package app.browser.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import task.BackgroundTask;
import theme.ThemeManager;
import util.TaskScheduler;

/**
 * Base fragment: inflates getLayoutId(), hands the view to onViewCreated, applies the theme, and
 * can load data off the UI thread (loadInBackground, then onDataLoaded on the UI thread).
 */
public abstract class ThemeBaseFragment extends Fragment {

    public Activity activity;
    protected View rootView;

    protected abstract int getLayoutId();

    protected void onViewCreated(View view, LayoutInflater inflater, Bundle savedInstanceState) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        onViewCreated(rootView, inflater, savedInstanceState);
        applyTheme();
        return rootView;
    }

    public void applyTheme() {
        ThemeManager.getInstance().applyTheme(rootView);
    }

    /**
     * Runs loadInBackground() on a background thread and hands its result to onDataLoaded() on the
     * UI thread. May be called from any thread.
     */
    public void loadData() {
        BackgroundTask.execute(new Runnable() {
            @Override
            public void run() {
                final Object data = loadInBackground();
                TaskScheduler.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        onDataLoaded(data);
                    }
                });
            }
        });
    }

    protected Object loadInBackground() {
        return null;
    }

    protected void onDataLoaded(Object data) {
    }
}

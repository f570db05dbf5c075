/*
 * Turns a TextView into the search entry point: tapping it starts SearchActivity from the main
 * activity. setQueryText only changes the displayed text.
 */
package app.browser.views;

import android.view.View;
import android.widget.TextView;

import com.prisario.browser.activity.MainActivity;
import com.prisario.browser.activity.SearchActivity;

public class SearchBoxView {

    private final MainActivity activity;
    private final TextView searchView;

    public SearchBoxView(MainActivity activity, TextView searchBox) {
        this.activity = activity;
        this.searchView = searchBox;

        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.start(activity);
            }
        });
    }

    public void setQueryText(String text) {
        searchView.setText(text);
    }
}

/*
 * Feeds a RecyclerView with city name rows from a list the adapter owns. Type 1 fills that list at
 * construction from a string-array resource; other types start empty and wait for updateData. Each
 * holder keeps the city it was last bound to, and a tap passes that city and the activity to
 * WeatherManager.selectCity. After release the list is empty and the activity is dropped, so taps
 * do nothing.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.weather.model.CityInfo;
import privacy.explorer.fast.safe.browser.R;
import theme.ThemeManager;
import weather.WeatherManager;

/**
 * City rows of the city search screen: type 1 the popular cities (names from the app's list), type
 * 2 the search results. A tap saves the city and opens its weather.
 */
public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityHolder> {
    private Activity activity;
    private final List<CityInfo> cities = new ArrayList<>();

    /**
     * Only type 1 preloads, and each CityInfo gets only its name; the other constructor arguments
     * stay null. For example, an array of three names gives getItemCount 3 before any updateData.
     */
    public CityAdapter(Activity activity, int type) {
        this.activity = activity;
        if (type == 1) {
            for (String name : activity.getResources().getStringArray(R.array.popular_cities)) {
                cities.add(new CityInfo(null, name, null, null));
            }
        }
    }

    /**
     * Replaces the whole list, and null leaves it empty. notifyDataSetChanged rebinds every row
     * because no per-item change is tracked.
     */
    public void updateData(List<CityInfo> data) {
        cities.clear();
        if (data != null) {
            cities.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the rows without notifying the RecyclerView. The null activity is what makes onClick
     * ignore later taps.
     */
    public void release() {
        cities.clear();
        activity = null;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public CityHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CityHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city, parent, false));
    }

    @Override
    public void onBindViewHolder(CityHolder holder, int position) {
        holder.bind(cities.get(position));
    }

    class CityHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView nameView;
        private CityInfo city;

        CityHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.city_name);
            itemView.setOnClickListener(this);
            ThemeManager.getInstance().applyTheme(itemView);
        }

        void bind(CityInfo city) {
            this.city = city;
            nameView.setText(city.getCityName());
        }

        @Override
        public void onClick(View v) {
            // Guards against both the released state and a holder tapped before it was bound.
            if (activity != null && city != null) {
                WeatherManager.getInstance().selectCity(activity, city);
            }
        }
    }
}

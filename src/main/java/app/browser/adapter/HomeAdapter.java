/*
 * Backs the home screen grid: a header- and footer-aware recycler adapter that asks BrowserUtils
 * for each position's view type and builds one of six tile kinds (app wall, weather ad, games ad,
 * weather, add-page and page). onCreateItemHolder inflates the layout for the type and hands every
 * holder the current click listener. onBindItemHolder casts the holder by the same type and fills
 * it: weather tiles use texts and a gift list kept in the adapter, and page tiles use
 * getItem(position). Drag reordering goes through onItemMove, which moves the contents of HomeItem
 * objects between data positions and then reports the move. Each tile scales its title from the
 * stored text size preference when it is created.
 */
package app.browser.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.load.engine.GlideException;

import com.prisario.appwall.GiftEntity;

import java.util.List;

import config.DefaultSettings;
import image.cache.FaviconLoader;
import model.HomeItem;
import prefs.AppPreferences;
import privacy.explorer.fast.safe.browser.R;
import recycler.BaseRecyclerAdapter;
import recycler.BaseViewHolder;
import recycler.ItemClickListener;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;
import theme.ThemeManager;
import app.browser.util.AdUtils;
import app.browser.util.BrowserUtils;
import app.browser.util.ItemTouchAdapter;
import app.browser.util.ThemeType;

public class HomeAdapter extends BaseRecyclerAdapter<HomeItem, BaseViewHolder> implements ItemTouchAdapter {
    /**
     * Background palette for page tiles whose icon fails to load; PageHolder.onLoadFailed picks
     * one of its five entries by a string length modulo the array size.
     */
    public static final int[] colors = new int[]{-14553, -14697746, -48290, -26834, -14425142};
    /**
     * Handed to each holder in its constructor, so a listener set after holders exist reaches only
     * holders created later.
     */
    private ItemClickListener listener;
    /**
     * Read only by the weather-ad tile, which uses the icon of the first entry; null or empty
     * leaves that tile as inflated.
     */
    private List<GiftEntity> gifts;
    /**
     * Filled by setWeather; the weather tile shows these values only when both this and the
     * temperature are non-empty.
     */
    private String weatherText;
    private String weatherTemperature;


    public HomeAdapter(Context context) {
        super(context);
    }

    /**
     * Exchanges id, title, url and icon between the two objects. Any other HomeItem field stays
     * with its object.
     */
    private void swapItems(HomeItem from, HomeItem to) {
        // Temporaries keep from's values, which would otherwise be lost once from is overwritten
        // with to's.
        long id = from.getId();
        String title = from.getTitle();
        String url = from.getUrl();
        String imageUrl = from.getImageUrl();
        from.setId(to.getId());
        from.setTitle(to.getTitle());
        from.setUrl(to.getUrl());
        from.setImageUrl(to.getImageUrl());
        to.setId(id);
        to.setTitle(title);
        to.setUrl(url);
        to.setImageUrl(imageUrl);
    }

    @Override
    public void onBindItemHolder(BaseViewHolder holder, int position) {
        // Each branch casts the holder, so these case values must match the ones
        // onCreateItemHolder used for the same type; a type with no case here is left unbound.
        switch (holder.getItemViewType()) {
            case 0:
                AppWallHolder wallHolder = (AppWallHolder) holder;
                wallHolder.bindAd();
                break;
            case 1:
                WeatherAdHolder weatherAdHolder = (WeatherAdHolder) holder;
                weatherAdHolder.bindWeatherAd(gifts);
                break;
            case 5:
                GamesAdHolder gamesAdHolder = (GamesAdHolder) holder;
                gamesAdHolder.bindGamesAd();
                break;
            case 2:
                WeatherHolder weatherHolder = (WeatherHolder) holder;
                weatherHolder.bindWeather(weatherText, weatherTemperature);
                break;
            case 4:
                AddPageHolder addPageHolder = (AddPageHolder) holder;
                addPageHolder.bindAddPage();
                break;
            case 3:
                PageHolder pageHolder = (PageHolder) holder;
                // Only page tiles read the item at this position; the other tiles draw from
                // adapter fields or fixed content.
                pageHolder.bindPage(getItem(position));
                break;
        }
    }

    @Override
    public BaseViewHolder onCreateItemHolder(ViewGroup parent, int viewType) {
        // Types 0, 1, 2, 4 and 5 each get their own layout; every other type, 3 included, falls
        // through to a page tile.
        if (viewType == 0) {
            return new AppWallHolder(LayoutInflater.from(context).inflate(R.layout.item_home_appwall, parent, false), listener);
        } else if (viewType == 1) {
            return new WeatherAdHolder(LayoutInflater.from(context).inflate(R.layout.item_home_weather_ad, parent, false), listener);
        } else if (viewType == 5) {
            return new GamesAdHolder(LayoutInflater.from(context).inflate(R.layout.item_home_games_ad, parent, false), listener);
        } else if (viewType == 2) {
            return new WeatherHolder(LayoutInflater.from(context).inflate(R.layout.item_home_weather, parent, false), listener);
        } else if (viewType == 4) {
            return new AddPageHolder(LayoutInflater.from(context).inflate(R.layout.item_home_add, parent, false), listener);
        }
        return new PageHolder(LayoutInflater.from(context).inflate(R.layout.item_home_page, parent, false), listener);
    }

    @Override
    public int getItemType(int position) {
        // BrowserUtils gets the adapter, the position and the item there; its result drives both
        // onCreateItemHolder and onBindItemHolder.
        return BrowserUtils.getItemViewType(this, position, getItem(position));
    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Adapter positions become data positions by subtracting the headers; both ends must fall
        // inside the data, and a move onto itself is refused, so nothing is notified.
        int dataCount = getItemCount() - getHeaderCount() - getFooterCount();
        fromPosition = fromPosition - getHeaderCount();
        toPosition = toPosition - getHeaderCount();
        if (fromPosition == toPosition || fromPosition < 0 || fromPosition >= dataCount || toPosition < 0 || toPosition >= dataCount) {
            return false;
        }
        // Only the contents are swapped step by step, the item objects keep their places
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                swapItems(getItems().get(i), getItems().get(i + 1));
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                swapItems(getItems().get(i), getItems().get(i - 1));
            }
        }
        // The move is reported in adapter positions, so the header offset is added back.
        notifyItemMoved(fromPosition + getHeaderCount(), toPosition + getHeaderCount());
        return true;
    }


    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Weather tile texts: bindWeather shows the first as the title and the second (the
     * temperature) with a degree sign; nulls show the placeholder.
     */
    public void setWeather(String title, String temperature) {
        // Does not refresh the list; the weather tile picks these values up on its next bind.
        weatherText = title;
        weatherTemperature = temperature;
    }

    /**
     * Tile for adding a page; under some theme types its icon background follows day or night
     * mode.
     */
    public static class AddPageHolder extends BaseViewHolder {
        private final AppCompatImageView icon;
        private final TextView title;

        public AddPageHolder(View view, ItemClickListener listener) {
            super(view, listener);
            BrowserUtils.setRippleEffect(this.itemView.getContext(), this.itemView);

            icon = this.itemView.findViewById(R.id.item_icon);
            title = this.itemView.findViewById(R.id.item_title);
            // The stored text size is a percentage: with 120 the ratio is 1.2, so the 14 sp title
            // becomes 16.8, then 16 sp after the int cast in applyTextSize.
            applyTextSize(AppPreferences.getInstance().getInt("prisario_text_size_change", DefaultSettings.getInstance().getConfig().textSize) / 100f);
        }

        void bindAddPage() {
            ThemeManager.getInstance().applyTheme(itemView);
            int type = ThemeType.getCurrent();
            // Theme type 1 is left out, so under it the icon keeps the background it already has.
            if (type == 0 || type == 2 || type == 3 || type == 4) {
                icon.setBackgroundResource(ThemeManager.getInstance().isNightMode()
                        ? R.drawable.home_page_add_night_bg
                        : R.drawable.home_page_add_day_bg);
            }
        }

        public void applyTextSize(float ratio) {
            // The int cast drops the fraction before the size is applied.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (ratio * 14.0F));
        }
    }

    public static class WeatherHolder extends BaseViewHolder {
        private final AppCompatImageView icon;
        private final TextView title;
        private final TextView description;

        public WeatherHolder(View view, ItemClickListener listener) {
            super(view, listener);
            BrowserUtils.setRippleEffect(this.itemView.getContext(), this.itemView);

            icon = this.itemView.findViewById(R.id.item_icon);
            title = this.itemView.findViewById(R.id.item_title);
            description = this.itemView.findViewById(R.id.item_des);
            applyTextSize(AppPreferences.getInstance().getInt("prisario_text_size_change", DefaultSettings.getInstance().getConfig().textSize) / 100f);
        }

        @SuppressLint("SetTextI18n")
        void bindWeather(String text, String temperature) {
            ThemeManager.getInstance().applyTheme(itemView);
            // Real data needs both strings; if either is null or empty, the tile shows its icon,
            // the placeholder title and an empty description.
            if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(temperature)) {
                icon.setVisibility(View.GONE);
                title.setText(text);
                description.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                // A temperature of 21 is shown as 21°.
                description.setText(temperature + "°");
            } else {
                icon.setVisibility(View.VISIBLE);
                title.setText(R.string.home_page_weather);
                description.setText("");
            }
        }

        public void applyTextSize(float ratio) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (ratio * 14.0F));
        }
    }

    public static class GamesAdHolder extends BaseViewHolder {
        private final TextView nameView;
        private final TextView adView;

        public GamesAdHolder(View view, ItemClickListener listener) {
            super(view, listener);
            BrowserUtils.setRippleEffect(this.itemView.getContext(), this.itemView);

            nameView = this.itemView.findViewById(R.id.games_ad_item_name);
            adView = this.itemView.findViewById(R.id.games_ad_item_ad);
            applyTextSize(AppPreferences.getInstance().getInt("prisario_text_size_change", DefaultSettings.getInstance().getConfig().textSize) / 100f);
        }

        void bindGamesAd() {
            ThemeManager.getInstance().applyTheme(itemView);
            // The badge background comes from AdUtils rather than from the night flag that the
            // app-wall tile uses.
            adView.setBackgroundResource(AdUtils.getAdBackground());
        }

        public void applyTextSize(float ratio) {
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (ratio * 14.0F));
        }
    }

    public static class WeatherAdHolder extends BaseViewHolder {
        private final AppCompatImageView icon;
        private final TextView title;
        private final TextView adText;

        public WeatherAdHolder(View view, ItemClickListener listener) {
            super(view, listener);
            BrowserUtils.setRippleEffect(this.itemView.getContext(), this.itemView);

            icon = this.itemView.findViewById(R.id.weather_ad_item_image);
            title = this.itemView.findViewById(R.id.weather_ad_item_name);
            adText = this.itemView.findViewById(R.id.weather_ad_item_ad);
            applyTextSize(AppPreferences.getInstance().getInt("prisario_text_size_change", DefaultSettings.getInstance().getConfig().textSize) / 100f);
        }

        @SuppressLint("SetTextI18n")
        void bindWeatherAd(List<GiftEntity> gifts) {
            ThemeManager.getInstance().applyTheme(itemView);
            adText.setBackgroundResource(AdUtils.getAdBackground());
            // Only the first gift's icon is loaded, with a day or night web drawable chosen by the
            // current mode.
            if (gifts != null && gifts.size() != 0) {
                FaviconLoader.loadIcon(icon, gifts.get(0).getIconUrl(), ThemeManager.getInstance().isNightMode() ? R.drawable.ic_web_night : R.drawable.ic_web_day);
                title.setText("Weather");
            }
        }

        public void applyTextSize(float ratio) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (ratio * 14.0F));
        }
    }

    public static class AppWallHolder extends BaseViewHolder {
        private final TextView itemName;
        private final TextView adText;

        public AppWallHolder(View view, ItemClickListener listener) {
            super(view, listener);
            BrowserUtils.setRippleEffect(this.itemView.getContext(), this.itemView);

            itemName = this.itemView.findViewById(R.id.appwall_item_name);
            adText = this.itemView.findViewById(R.id.appwall_item_ad);
            applyTextSize(AppPreferences.getInstance().getInt("prisario_text_size_change", DefaultSettings.getInstance().getConfig().textSize) / 100f);
        }

        void bindAd() {
            ThemeManager.getInstance().applyTheme(itemView);
            // The badge background switches between the day and night drawables according to the
            // theme's night flag.
            adText.setBackgroundResource(ThemeManager.getInstance().isNightMode() ? R.drawable.home_page_ad_bg_night : R.drawable.home_page_ad_bg_day);
        }

        public void applyTextSize(float ratio) {
            itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (ratio * 14.0F));
        }
    }

    /**
     * Page tile that also receives Glide's outcome for its icon: a loaded icon clears the fallback
     * letter and colour, and a failed load shows them.
     */
    public static class PageHolder extends BaseViewHolder implements RequestListener<Drawable> {
        private final ImageView icon;
        private final TextView titleSimple;
        private final TextView title;
        /**
         * The item last bound; the Glide callbacks read it to build the fallback.
         */
        private HomeItem page;

        public PageHolder(View view, ItemClickListener listener) {
            super(view, listener);
            BrowserUtils.setRippleEffect(this.itemView.getContext(), this.itemView);

            icon = this.itemView.findViewById(R.id.item_icon);
            titleSimple = this.itemView.findViewById(R.id.item_title_simplify);
            title = this.itemView.findViewById(R.id.item_title);
            applyTextSize(AppPreferences.getInstance().getInt("prisario_text_size_change", DefaultSettings.getInstance().getConfig().textSize) / 100f);
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            titleSimple.setText("");
            icon.setBackgroundColor(Color.TRANSPARENT);
            // Returning false lets Glide still set the loaded drawable on the image view.
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            // Without an icon, show the first letter on a color picked from the title and icon
            titleSimple.setText(page == null || TextUtils.isEmpty(page.getTitle()) ? "" : page.getTitle().substring(0, 1));
            if (page != null) {
                // For a title News with a null icon URL, the concatenation is Newsnull, length 8,
                // and 8 % 5 picks colors[3].
                icon.setBackgroundColor(colors[(page.getTitle() + page.getImageUrl()).length() % colors.length]);
            }
            return false;
        }

        void bindPage(HomeItem page) {
            // Stored before the load starts, so callbacks that arrive later see this page.
            this.page = page;
            ThemeManager.getInstance().applyTheme(itemView);
            if (this.page != null) {
                // The icon address is resolved from the item's icon URL and page URL; passing this
                // holder as the listener routes success or failure back to the tile.
                String url = FaviconLoader.resolveIconUrl(this.page.getImageUrl(), this.page.getUrl());
                FaviconLoader.loadIconWithTarget(icon, url, this);
                title.setText(this.page.getTitle());
            }
        }

        public void applyTextSize(float ratio) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (ratio * 14.0F));
        }
    }
}

/*
 * Shows a weather screen built from locally stored data: a header with the current conditions,
 * today's range, wind, rain chance, humidity and pressure, and a vertical forecast list.
 * loadWeatherData reads the city, the current weather and the forecast list off the main thread.
 * It then hands the list to updateWeatherViews, which formats values in the units that loadUnits
 * resolves from stored indexes. EventBus messages trigger reloads or unit refreshes. A package
 * broadcast receiver shows or hides a promotional item depending on whether a given app is
 * installed. Both registrations happen in interceptCreate and are undone in onDestroy, which also
 * releases every loaded WeatherInfo.
 */
package com.prisario.browser.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;

import async.AsyncCallback;
import async.AsyncResult;
import async.AsyncTaskBuilder;
import async.AsyncTask;

import org.greenrobot.eventbus.EventBus;

import com.prisario.browser.activity.base.WebBaseActivity;
import com.lb.library.AndroidUtil;

import common.ConfirmDialogs;

import datetime.DateFormatter;

import dialog.AlertDialogHelper;

import event.MessageEvent;

import forecast.WeatherUtils;

import app.browser.util.BrowserUtils;
import app.browser.util.PermissionHelper;
import app.browser.util.UnitConverter;

import java.util.ArrayList;
import java.util.List;

import app.weather.model.CityInfo;
import app.weather.model.WeatherInfo;

import privacy.explorer.fast.safe.browser.R;

import theme.ThemeManager;

import common.DensityUtils;
import common.LogUtils;
import utils.ShapeUtils;
import common.ViewUtil;
import common.WindowStyler;

import app.weather.WeatherDatabase;
import app.weather.WeatherPrefs;

public class WeatherActivity extends WebBaseActivity implements View.OnClickListener {

    private Toolbar toolbar;

    private ViewGroup giftLayout;
    private AppCompatImageView giftIconView;
    private TextView giftTitleView, giftDescView;

    private AppCompatImageView weatherIconView;
    private TextView tempView, tempCircleView, phraseView, tempRangeView, windSpeedView, chanceOfRainView,
            humidityView, pressureView;
    private RecyclerView recyclerView;
    private ViewGroup bannerLayout;

    private View locationView;

    private String cityName;
    private WeatherInfo currentWeather;
    private List<WeatherInfo> weatherList;
    private ForecastAdapter adapter;

    private String temperatureUnit, windSpeedUnit, pressureUnit;
    /**
     * Set only after registerReceiver runs in interceptCreate, so onDestroy unregisters only a
     * receiver that was registered.
     */
    private boolean receiverRegistered = false;
    //广播接收者，用于监听APP的安装和卸载事件
    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any add, remove or replace of a package re-checks whether the promoted app is
            // installed, then hides the gift item or rebuilds it.
            refreshGiftVisibility();
        }
    };

    //加载单位
    private void loadUnits() {
        // Each preference holds an index into the matching unit array, and the modulo keeps a
        // stored value inside the array. For example, index 4 with three entries selects entry 1.
        // The default of 0 picks the first unit.
        int index = WeatherPrefs.getInstance().getInt("temperature_unit", 0);
        temperatureUnit = UnitSettingActivity.TEMPERATURE_UNITS[index % UnitSettingActivity.TEMPERATURE_UNITS.length];
        index = WeatherPrefs.getInstance().getInt("wind_speed_unit", 0);
        windSpeedUnit = UnitSettingActivity.WIND_SPEED_UNITS[index % UnitSettingActivity.WIND_SPEED_UNITS.length];
        index = WeatherPrefs.getInstance().getInt("pressure_unit", 0);
        pressureUnit = UnitSettingActivity.PRESSURE_UNITS[index % UnitSettingActivity.PRESSURE_UNITS.length];
    }

    //加载天气数据
    private void loadWeatherData() {
        // The background step fills cityName and currentWeather on the activity before returning
        // the list, so both are set by the time the callback calls updateWeatherViews.
        AsyncTaskBuilder.with(this).task(new AsyncTask<WeatherActivity, Void, Void,
                        List<WeatherInfo>>() {
                    @Override
                    public List<WeatherInfo> doInBackground(WeatherActivity activity, AsyncResult<Void> asyncResult,
                                               Void... voids) {
                        //获取城市信息
                        CityInfo city = WeatherDatabase.getInstance().getCityInfo();
                        activity.cityName = city == null ? "" : city.getCityName(); //获取城市信息
                        // Returning null here, or at the next check, makes the callback log a
                        // missing-data message and leave the views as they are.
                        if (TextUtils.isEmpty(activity.cityName)) return null;
                        //获取现在的天气信息
                        activity.currentWeather = WeatherDatabase.getInstance().getCurrentWeather();
                        if (activity.currentWeather == null) return null;
                        //获取天气列表信息
                        return WeatherDatabase.getInstance().getWeatherList();
                    }
                }).callback(new AsyncCallback<WeatherActivity, List<WeatherInfo>>() {
            @Override
            public void onResult(WeatherActivity weatherActivity, List<WeatherInfo> weatherInfos) {
                //天气列表信息
                if (weatherInfos == null || weatherInfos.size() == 0) {
                    LogUtils.log("SampleLog", "天气数据有缺失");
                } else {
                    // The adapter later receives this same list object, so clearing it in
                    // onDestroy also empties the adapter.
                    weatherActivity.weatherList = weatherInfos;//当前天气列表
                    weatherActivity.updateWeatherViews();//更新用户界面
                }
            }
        }).execute();
    }

    //显示Gift项
    @SuppressLint("SetTextI18n")
    private void showGiftItem() {
        initGiftItem(); //更新礼品项按钮的外观
        giftTitleView.setText("Weather Forecast");
        // buildImageText swaps the "[image]" marker for an inline icon.
        giftDescView.setText(buildImageText(this, "[image] Best Accurate, Real time, Daily Live weather forecast & Radar."));
        giftIconView.setImageResource(R.drawable.ic_weather_ad);
    }

    //应用主题颜色
    private static void applyThemeColor(View view, int enableColor, int bgForeground) {
        // The tag string decides the styling. TextViews tagged "gray" get bgForeground, and all
        // other TextViews, untagged ones included, get enableColor. "icon" tints image views,
        // "line" and "foreground" set backgrounds, and "invalid" skips styling for that view only,
        // not for its children.
        String color = (String) view.getTag();
        if (!"invalid".equals(color)) {
            if (view instanceof TextView) {
                if ("gray".equals(color)) {
                    ((TextView) view).setTextColor(bgForeground);
                } else {
                    ((TextView) view).setTextColor(enableColor);
                }
            }
            if ("icon".equals(color) && view instanceof AppCompatImageView) {
                ((AppCompatImageView) view).setColorFilter(enableColor, PorterDuff.Mode.SRC_IN);
            }
            if ("line".equals(color)) {
                view.setBackgroundColor(0x1affffff);
            }
            if ("foreground".equals(color)) {
                // A value of 0 leaves the overlay fully transparent outside night mode.
                view.setBackgroundColor(ThemeManager.getInstance().isNightMode() ? 0x80171b21 : 0);
            }
        }
        // Recursion covers the whole tree but stops at RecyclerView and AdapterView, whose item
        // views are created later. Forecast rows get the same styling in ForecastViewHolder's
        // constructor instead.
        if (view instanceof ViewGroup && !(view instanceof RecyclerView) && !(view instanceof AdapterView)) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                applyThemeColor(viewGroup.getChildAt(i), enableColor, bgForeground);
            }
        }
    }


    //初始化礼品项按钮
    private void initGiftItem() {
        TextView view = findViewById(R.id.gift_item_install);
        // A corner radius of 100dp, larger than half of a usual button height, gives the install
        // button rounded pill ends.
        ViewUtil.setBackground(view, ShapeUtils.createRoundSelector(getResources().getColor(R.color.theme_color_default),
                0x33ffffff, DensityUtils.dpToPx(this, 100f)));

        // The icon is a square slightly larger than the text. For example, 14px text plus 2sp at a
        // scale of 2 gives 14 + 4 = 18px.
        int size = (int) view.getTextSize() + DensityUtils.spToPx(this, 2f);
        Drawable drawable = getResources().getDrawable(R.drawable.gift_display_google);
        // setCompoundDrawables draws with whatever bounds the drawable already has, so the bounds
        // must be set before the call.
        drawable.setBounds(0, 0, size, size);
        view.setCompoundDrawables(drawable, null, null, null);
    }

    //更新天气视图组件
    @SuppressLint("SetTextI18n")
    private void updateWeatherViews() {
        // A unit change can come before any weather was loaded; there is nothing to show yet.
        if (currentWeather == null || weatherList == null) {
            return;
        }
        // 设置当前天气图标
        toolbar.setTitle(cityName);
        // The weatherCode string is parsed as an int for both the icon and the description, and
        // isDaytime picks the day or night icon. The range, wind, rain, humidity and pressure
        // further down read the first forecast entry rather than currentWeather.
        weatherIconView.setImageResource(WeatherUtils.getIconRes(Integer.parseInt(currentWeather.get("weatherCode")),
                WeatherUtils.isDaytime(currentWeather)));    //设置天气图标
        tempView.setText(UnitConverter.formatTemperature(currentWeather.get("tempC")
                , temperatureUnit, false));     //设置天气温度
        tempCircleView.setText("°");   //设置单位
        // Resetting to 14sp before setting new text matters because an earlier update may have
        // left the view at 12sp.
        phraseView.setTextSize(14f);
        phraseView.setText(WeatherUtils.getDescription(this,
                Integer.parseInt(currentWeather.get("weatherCode"))));  //设置天气字符串
        // The phrase starts at 14sp; after the next layout it drops to 12sp when it wraps past one
        // line. The listener then removes itself, so the size is checked once per update.
        phraseView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final TextView textView = WeatherActivity.this.phraseView;
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (textView.getLineCount() > 1) {  //如果天气字符串大于1行，则调整字符串大小
                    textView.setTextSize(12f);
                } else {    //否则设置为正常
                    textView.setTextSize(14f);
                }
            }
        });
        //更新此刻的天气状态
        WeatherInfo info = weatherList.get(0);
        //最高温度，最低温度
        tempRangeView.setText(UnitConverter.convertTemperatureRange(info.get("mintempC"), info.get("maxtempC"),
                "/", temperatureUnit));
        //风速
        windSpeedView.setText(UnitConverter.convertSpeed(info.get("windspeedKmph"), windSpeedUnit));
        //下雨概率
        chanceOfRainView.setText(String.format(getString(R.string.percent_str), info.get("chanceofrain")));
        //湿度
        humidityView.setText(String.format(getString(R.string.percent_str), info.get("humidity")));
        //气压
        pressureView.setText(UnitConverter.convertPressure(info.get("pressure"),
                pressureUnit));

        // 设置预测列表
        adapter.setItems(weatherList);
    }

    //返回layout布局文件
    @Override
    protected int getLayoutId() {
        return R.layout.activity_weather;
    }

    //初始化数据等
    @Override
    protected void initData() {
        super.initData();
        // Units must be loaded before the adapter binds any row, since binding reads
        // temperatureUnit.
        loadUnits();
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL,
                false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter has to exist before loadWeatherData starts, because the result callback
        // passes the list to adapter.setItems.
        adapter = new ForecastAdapter(this);
        recyclerView.setAdapter(adapter);
        loadWeatherData();
        // Relies on giftLayout and the gift views found in initView.
        refreshGiftVisibility();
        bannerLayout.setVisibility(View.VISIBLE);
        // The location button is visible only while location permission is missing. The grant
        // paths hide it again.
        locationView.setVisibility(PermissionHelper.hasLocationPermission(this) ? View.GONE : View.VISIBLE);

    }

    //初始化布局等
    @Override
    protected void initView(Bundle bundle) {
        // 初始化工具栏
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toolbar navigation goes through onBackPressed, so it shows the same exit
                // confirmation as the back key.
                onBackPressed();
            }
        });
        //初始化单位设置按钮
        final View setting = findViewById(R.id.unit_setting);
        setting.setOnClickListener(this);
        // 初始化位置图标
        locationView = findViewById(R.id.location);
        locationView.setOnClickListener(this);
        // 初始化礼品项
        giftLayout = findViewById(R.id.gift_item_layout);
        giftLayout.setOnClickListener(this);
        giftIconView = findViewById(R.id.gift_item_icon);
        giftTitleView = findViewById(R.id.gift_item_title);
        giftDescView = findViewById(R.id.gift_item_des);
        // 初始化当前天气视图
        weatherIconView = findViewById(R.id.current_weather_icon);
        tempView = findViewById(R.id.current_weather_temp);
        tempCircleView = findViewById(R.id.current_weather_temp_circle);
        phraseView = findViewById(R.id.current_weather_phrase);
        tempRangeView = findViewById(R.id.current_weather_temp_range);
        // 初始化今日天气视图
        windSpeedView = findViewById(R.id.today_weather_windspeed);
        chanceOfRainView = findViewById(R.id.today_weather_chanceofrain);
        humidityView = findViewById(R.id.today_weather_humidity);
        pressureView = findViewById(R.id.today_weather_pressure);
        // 初始化预测视图
        recyclerView = findViewById(R.id.recycler_view);
        bannerLayout = findViewById(R.id.weather_activity_banner_2_layout);
        WindowStyler.setupSystemBars(getWindow());
        WindowStyler.setStatusBarColor(this, 0, true);
    }

    @Override
    public boolean interceptCreate() {
        // Unregistered in onDestroy. While registered, onEvent receives MessageEvent posts.
        EventBus.getDefault().register(this);//注册事件总线
        IntentFilter filter = new IntentFilter();
        //注册APP的安装和卸载监听
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: URI, so without this data scheme none of the three
        // actions would match.
        filter.addDataScheme("package");
        registerReceiver(packageReceiver, filter);
        receiverRegistered = true;
        return super.interceptCreate();
    }

    @Override
    public void onThemeChanged() {
    }

    //配置主题颜色
    @Override
    public void applyTheme() {
        WindowStyler.setLightStatusBar(this, false);
        // Night mode uses a muted text color and a dimmer gray. Views under contentView are styled
        // through their tags, and the toolbar gets the same text color.
        int textColor = ThemeManager.getInstance().isNightMode() ? 0xff9eadbd : 0xffffffff;
        int grayTextColor = ThemeManager.getInstance().isNightMode() ? 0x33ffffff : 0x8affffff;
        applyThemeColor(contentView, textColor, grayTextColor);
        ThemeManager.getInstance().applyToolbarTheme(toolbar, textColor);
    }

    //请求权限结果
    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        if (requestCode == 3050) {//位置权限
            //显示提示对话框
            AlertDialogHelper.show(this, PermissionHelper.createLocationSettingParams(this));
        }
    }

    //允许权限的结果
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        if (requestCode == 3050) {
            locationView.setVisibility(View.GONE); //隐藏位置图标
            // Posts the same event that the location button sends when permission is already held,
            // and that onActivityResult sends on the settings return path.
            EventBus.getDefault().post(new MessageEvent(111));
        }
    }

    public CharSequence buildImageText(Context context, String text) {
        try {
            SpannableString spannableString = new SpannableString(text);
            // Only the first "[image]" is replaced. The span covers exactly its seven characters,
            // which are drawn as the icon.
            int index = text.indexOf("[image]");
            if (index != -1) {
                Drawable drawable = context.getResources().getDrawable(R.drawable.gift_display_rocket);
                int size = DensityUtils.dpToPx(context, 16f);
                // The width is fixed at 16dp and the height keeps the drawable's aspect ratio. For
                // example, an intrinsic 40x60 image becomes 16dp by 24dp.
                drawable.setBounds(0, 0, size, (int) (size * ((float) drawable.getIntrinsicHeight() / drawable
                        .getIntrinsicWidth()))); // 设定图片显示大小（防止图片过大界面错乱）
                spannableString.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM), index, index +
                        "[image]".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannableString;
        } catch (Exception e) {
            // Any failure yields an empty string, so the caller shows no description instead of
            // throwing.
            return "";
        }
    }

    //Fragment或者Activity里调用startActivityForResult(),当开启的新Activity关闭后，会将值回传给与之对应的
    // startActivityForResult()方法。
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3051) {
            // On return, the permission is checked directly rather than through resultCode.
            // Nothing changes if it is still missing.
            if (PermissionHelper.hasLocationPermission(this)) {
                locationView.setVisibility(View.GONE);
                EventBus.getDefault().post(new MessageEvent(111));
            }
        }
    }

    //弹出确认对话框
    @Override
    public void onBackPressed() {
        // The activity is ended only inside the Runnable passed to the exit dialog.
        ConfirmDialogs.showExitDialog(this, false, new Runnable() {
            @Override
            public void run() {
                AndroidUtil.end(WeatherActivity.this);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.weather_activity_banner_1_layout:
            case R.id.gift_item_layout:     //打开天气礼品项跳转到应用商店
                // ACTION_VIEW on a store page of the promoted app, which the system resolves to
                // whatever app handles that link.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google" +
                        ".com/store/apps/details?id=weather.forecast.live.weather"));
                startActivity(intent);
                break;
            case R.id.unit_setting:     //打开设置界面
                startActivity(new Intent(this, UnitSettingActivity.class));
                break;
            case R.id.location: //打开位置界面
                if (PermissionHelper.hasLocationPermission(this)) { //刷新位置信息
                    EventBus.getDefault()
                            .post(new MessageEvent(111));
                } else {    //否则进行请求位置权限
                    PermissionHelper.requestLocationPermission(this);
                }
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // The isRegistered check avoids unregistering an activity that was never registered.
        if (EventBus.getDefault().isRegistered(this)) { //解绑事件总线
            EventBus.getDefault().unregister(this);
        }
        // Every loaded WeatherInfo is released and the list is cleared. Since the adapter holds
        // the same list, it ends up empty too.
        if (currentWeather != null) currentWeather.release();
        if (weatherList != null && weatherList.size() != 0) {
            for (WeatherInfo info : weatherList) {
                if (info != null) info.release();
            }
            weatherList.clear();
        }
        if (packageReceiver != null && receiverRegistered) unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(MessageEvent event) {
        switch (event.getCode()) {
            case 400: //请求天气信息
                loadWeatherData();
                break;
            case 300:  //单位变化，同时刷新列表
                loadUnits();
                updateWeatherViews();
                // Forecast rows show temperatures, so this also refreshes the list, even when
                // updateWeatherViews returned early without calling setItems.
                adapter.notifyDataSetChanged();
                break;
            case 301: //单位变化
            case 302:
                loadUnits();
                updateWeatherViews();
                break;
        }
    }

    //刷新礼品项可见性
    public void refreshGiftVisibility() {
        // Runs at start-up and on every package broadcast. The item is rebuilt each time it is
        // shown.
        if (BrowserUtils.isPackageInstalled(this, "weather.forecast.live.weather")) {
            giftLayout.setVisibility(View.GONE);
        } else {
            giftLayout.setVisibility(View.VISIBLE);
            showGiftItem();
        }
    }

    /**
     * An inner, non-static class, so bind reads the activity's current temperatureUnit. Rows bound
     * after a unit change show the new unit.
     */
    private class ForecastViewHolder extends RecyclerView.ViewHolder {
        private TextView dateView, maxTempView, minTempView;
        private AppCompatImageView iconView;

        ForecastViewHolder(View itemView) {
            super(itemView);
            dateView = itemView.findViewById(R.id.weather_date);
            iconView = itemView.findViewById(R.id.weather_icon);
            maxTempView = itemView.findViewById(R.id.weather_max_temp);
            minTempView = itemView.findViewById(R.id.weather_min_temp);

            //应用主题颜色
            applyThemeColor(itemView, ThemeManager.getInstance().isNightMode() ? 0x99ffffff : 0xffffffff,
                    ThemeManager.getInstance().isNightMode() ? 0x33ffffff : 0x8affffff);
        }

        public void bind(WeatherInfo item) {
            dateView.setText(DateFormatter.formatDate(item.get("date")));
            // Forecast rows always use the daytime icon variant.
            iconView.setImageResource(WeatherUtils.getIconRes(Integer.parseInt(item.get
                    ("weatherCode")), true));
            maxTempView.setText(UnitConverter.formatTemperature(item.get("maxtempC"),
                    temperatureUnit, false));
            minTempView.setText(UnitConverter.formatTemperature(item.get("mintempC"),
                    temperatureUnit, false));
        }
    }

    //天气预报列表适配器
    private class ForecastAdapter extends RecyclerView.Adapter<ForecastViewHolder> {
        private AppCompatActivity activity;
        /**
         * Starts as an empty list so getItemCount works before any data arrives.
         */
        private List<WeatherInfo> items = new ArrayList<>();

        ForecastAdapter(AppCompatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onBindViewHolder(ForecastViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public ForecastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ForecastViewHolder(activity.getLayoutInflater().inflate(R.layout.item_weather, parent, false));
        }

        void setItems(List<WeatherInfo> weatherItems) {
            // The caller's list is kept by reference, not copied.
            items = weatherItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // The empty check prevents a count of -1. Otherwise the count is one less than the
            // list size: 7 entries give 6 rows, and the last entry is never bound.
            if (items.size() == 0) return 0;
            return items.size() - 1;
        }
    }
}

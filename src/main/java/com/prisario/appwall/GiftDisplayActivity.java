/*
 * Full-screen activity that shows one featured gift with its title, formatted description and
 * icon, plus a row of smaller gift tiles from an optional list. Callers go through start, which
 * puts the gifts in the intent and parks any listener in the static registry under a string key,
 * because a listener object cannot be carried in an intent. onCreate reads them back, binds the
 * views and reports onAdOpened. A click on the featured gift or on a tile marks that gift clicked
 * in GiftCenter's current data, finishes, then passes the gift to GiftCenter.
 */
package com.prisario.appwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import privacy.explorer.fast.safe.browser.R;
import com.prisario.adv.listener.AdListener;
import com.prisario.appwall.data.AppWallData;
import image.cache.FaviconLoader;
import com.prisario.appwall.text.GiftTextHelper;
import common.DensityUtils;
import utils.ShapeUtils;
import common.ViewUtil;
import gift.GiftCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GiftDisplayActivity extends Activity implements View.OnClickListener
{
	private static final String KEY_GIFT = "KEY_GIFT";
	private static final String KEY_GIFT_LIST = "KEY_GIFT_LIST";
	private static final String KEY_LISTENER = "KEY_LISTENER";
	// listeners handed over to the activity, looked up by the key passed in the intent
	private static final Map<String, AdListener> listenerRegistry = new HashMap<String, AdListener>();

	private GiftEntity gift;
	private ArrayList<GiftEntity> giftList;
	/**
	 * Registry key for this activity's listener, kept so releaseListener can remove the entry.
	 */
	private String listenerKey;
	private AdListener listener;

	private void bindGiftView(GiftEntity giftEntity, View giftView)
	{
		ImageView imageView = giftView.findViewById(R.id.adv_gift_icon);
		((TextView)giftView.findViewById(R.id.adv_gift_title)).setText(giftEntity.getTitle());
		FaviconLoader.loadIcon(imageView, giftEntity.getIconUrl(), 0);
		// The tag is read back in onClick's last branch to learn which tile's gift was tapped.
		giftView.setTag(giftEntity);
		giftView.setOnClickListener(this);
	}

	private boolean initFromIntent(Intent intent)
	{
		if (intent != null)
		{
			gift = intent.getParcelableExtra(KEY_GIFT);
			giftList = intent.getParcelableArrayListExtra(KEY_GIFT_LIST);
			listenerKey = intent.getStringExtra(KEY_LISTENER);
			if (listenerKey != null)
			{
				listener = listenerRegistry.get(listenerKey);
			}
		}
		// Only the featured gift is required; a missing list or listener still counts as success.
		return gift != null;
	}

	public static void start(Context context, GiftEntity gift, ArrayList<GiftEntity> giftList, AdListener listener)
	{
		Intent intent = new Intent(context, GiftDisplayActivity.class);
		if (gift != null)
		{
			intent.putExtra(GiftDisplayActivity.KEY_GIFT, gift);
			if (listener != null)
			{
				// The key is the current time in milliseconds, the only value linking the intent
				// to the registry entry.
				String key = String.valueOf(System.currentTimeMillis());
				listenerRegistry.put(key, listener);
				intent.putExtra(GiftDisplayActivity.KEY_LISTENER, key);
			}
			if (giftList != null)
			{
				intent.putParcelableArrayListExtra(KEY_GIFT_LIST, giftList);
			}
			// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
			// non-Activity context.
			if (!(context instanceof Activity))
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		}
		else if (listener != null)
		{
			listener.onResult(false);
		}
	}

	private void releaseListener()
	{
		if (listenerKey != null)
		{
			// Dropping the entry ends the static map's reference to the listener.
			listenerRegistry.remove(listenerKey);
		}
		listener = null;
	}

	private void markGiftClicked(GiftEntity gift)
	{
		AppWallData data = GiftCenter.getInstance().getCurrentData();
		if (gift != null && data != null)
		{
			for (GiftEntity giftEntity : data.getGifts())
			{
				// Matching relies on GiftEntity.equals, and only the first match is marked.
				if (giftEntity.equals(gift))
				{
					giftEntity.setClicked(true);
					break;
				}
			}
		}
	}

	private void setupDownloadButton()
	{
		TextView textView = findViewById(R.id.gift_display_download);
		ViewUtil.setBackground(textView, ShapeUtils.createRoundSelector(getResources().getColor(R.color.appwall_color_blue), 0x33ffffff,
				DensityUtils.dpToPx(this, 100f)));
		textView.setOnClickListener(this);
		// Icon edge is the text size plus 4sp; for example, 28px text with 4sp equal to 8px gives
		// a 36px square icon.
		int iconSize = (int) textView.getTextSize() + DensityUtils.spToPx(this, 4f);
		Drawable drawable = getResources().getDrawable(R.drawable.gift_display_google);
		drawable.setBounds(0, 0, iconSize, iconSize);
		textView.setCompoundDrawables(drawable, null, null, null);

		textView = findViewById(R.id.gift_display_close);
		textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		textView.setOnClickListener(this);
	}

	private void bindDetails()
	{
		ImageView imageView = findViewById(R.id.gift_display_icon);
		TextView titleView = findViewById(R.id.gift_display_title);
		TextView descView = findViewById(R.id.gift_display_des);
		titleView.setText(gift.getTitle());
		descView.setText(GiftTextHelper.formatDescription(this, gift.getDescription()));
		FaviconLoader.loadIcon(imageView, gift.getIconUrl(), 0);

		imageView.setOnClickListener(this);
		titleView.setOnClickListener(this);
		descView.setOnClickListener(this);
		findViewById(R.id.appwall_details_group).setOnClickListener(this);
	}

	private void bindGiftList()
	{
		ViewGroup viewGroup = findViewById(R.id.gift_display_gift);
		int size = this.giftList == null ? 0 : this.giftList.size();
		// The loop runs over the layout's tiles, not the list: with 4 tiles and 2 gifts, tiles 2
		// and 3 become INVISIBLE and keep their space, and gifts beyond the tile count are not
		// shown.
		for (int i = 0, N = viewGroup.getChildCount(); i < N; i++)
		{
			if (i >= size)
			{
				viewGroup.getChildAt(i).setVisibility(View.INVISIBLE);
			}
			else
			{
				bindGiftView(giftList.get(i), viewGroup.getChildAt(i));
			}
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		// Clearing the listener in releaseListener keeps onDestroy from reporting onAdClosed a
		// second time.
		if (listener != null)
		{
			listener.onAdClosed();
			releaseListener();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.gift_display_close)
		{
			finish();
		}
		else if (v.getId() == R.id.gift_display_download || v.getId() == R.id.gift_display_icon || v.getId() == R.id.gift_display_title || v.getId() == R.id.gift_display_des || v.getId() == R.id.appwall_details_group)
		{
			// The gift is marked before finish, and GiftCenter gets it only after onAdClosed has
			// fired.
			markGiftClicked(gift);
			finish();
			GiftCenter.getInstance().onGiftClicked(gift);
		}
		else
		{
			// Any other clicked view is a tile bound in bindGiftView, so its tag holds its gift;
			// this local hides the field.
			GiftEntity gift = (GiftEntity) v.getTag();
			markGiftClicked(gift);
			finish();
			GiftCenter.getInstance().onGiftClicked(gift);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);

		if (!initFromIntent(getIntent()))
		{
			// The listener can be found even when the gift is missing, because initFromIntent
			// looks it up separately.
			if (listener != null)
			{
				listener.onResult(false);
				releaseListener();
			}
			finish();
			return;
		}
		setContentView(R.layout.activity_gift_display);
		bindDetails();
		setupDownloadButton();
		bindGiftList();
		if (listener != null)
		{
			listener.onAdOpened();
		}
	}

	@Override
	protected void onDestroy()
	{
		// Still set only if finish did not already report onAdClosed and release it.
		if (listener != null)
		{
			listener.onAdClosed();
			releaseListener();
		}
		super.onDestroy();
	}
}

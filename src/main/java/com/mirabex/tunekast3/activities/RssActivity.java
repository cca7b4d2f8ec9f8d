/*
 * Shows headlines fetched from one or more RSS channel URLs given in the launching intent, each
 * row with a title and a thumbnail loaded through a cache. onCreate reads the intent extras, shows
 * a loading indicator, registers a receiver for item-click broadcasts and starts the fetch; the
 * list adapter is built only once the channel arrives. Each thumbnail load tags its ImageView with
 * a random number so results for a recycled row are dropped. Failed loads are retried before
 * falling back to a no-cover image. Cache loads are cancelled in onPause and reactivated in
 * onResume.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.verticalui.VerticalViewAdapter;
import com.mirabex.tunekast3.views.AutoEllipsizedTextView;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;
import java.util.Random;

import roboguice.inject.InjectView;

public class RssActivity extends BaseAdActivity
{

	public static final String	NXT_SCRN_URL				= "nxt_scrn_url";

	public static final String	SHARED_RSS_URL				= "SHARED_RSS_URL";

	public static final String	SHARED_RSS_STYLE			= "SHARED_RSS_STYLE";

	public static final String	SHARED_RSS_TITLE			= "SHARED_RSS_TITLE";

	public static final String	SHARED_RSS_STATION_NAME		= "SHARED_RSS_STATION_NAME";

	public static final String	SHARED_RSS_NO_COVER_URL		= "SHARED_RSS_NO_COVER_URL";

	public static final String	SHARED_RSS_HEADLINES		= "SHARED_RSS_HEADLINES";

	public final static short	DEFAULT_LAST_LINE_STYLE		= 2;

	@InjectView(R.id.header_back_button)
	private Button				headerBackButton;

	@InjectView(R.id.header_back_button_area)
	private View				buttonArea;

	@InjectView(R.id.indicator_image_view)
	private ImageView			indicatorImageView;

	@InjectView(R.id.rss_listview)
	private ListView			rssListView;

	private ArrayAdapter<RssItem> listAdapter;

	/**
	 * This initial value is always replaced in onCreate, where the intent default is 20.
	 */
	private int					maxHeadlines	= 10;

	@InjectView(R.id.rss_header_title_textview)
	private TextView			titleTextView;

	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;

	@InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;

	@Inject
	@Named("podcasts_playlist")
	private AtlasCache			playListAtlasCache;

	private RssChannel rssChannel;

	private String url;

	private String title;

	private String stationName;

	/**
	 * Retry budget per thumbnail: with 3, the image URL is tried four times in all (first try plus
	 * three retries), then the no-cover file once.
	 */
	protected static final int MAX_TRIES_COUNT = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When recreated from saved state and storageDAO reports an empty restore for Playlist,
		// the activity closes without setting its layout, so the injected views stay unset.
		if(savedInstanceState != null && storageDAO.hasEmptyRestore(Playlist.class)) {
			finish();
		}
		else {
			setContentView(R.layout.rss_activity);

			url = getIntent().getStringExtra(SHARED_RSS_URL);
			title = getIntent().getStringExtra(SHARED_RSS_TITLE);
			stationName = getIntent().getStringExtra(SHARED_RSS_STATION_NAME);
			// Falls back to 20 when the extra is absent.
			maxHeadlines = getIntent().getIntExtra(SHARED_RSS_HEADLINES, 20);

			titleTextView.setText(title);

			showIndicator(indicatorImageView);

			makeTransparentListOnMotorola(rssListView);

			headerBackButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});

			expandTouchArea(buttonArea, headerBackButton);

			// The receiver listens for the same action that row clicks broadcast in
			// initializeListView.
			broadcastManager.getAndRegister(broadcastGroupAdapter, new SliderOrCurrentMasterBroadcastReceiver(this), new IntentFilter("com.mirabex.KFNZAM.sliderOrCurrentMasterItemClicked"));

			// The fetch is asynchronous; the list view gets its adapter only in the onReady
			// callback.
			initializeRsslist();

			initializeAdBanner();
		}
	}

	@Override
	protected AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}

	@Override
	protected ViewGroup getAdBannerContainer() {
		return adMarvelContainer;
	}

	@Override
	protected void onDestroy()
	{
		// Null when onCreate finished early without a layout.
		if(rssListView != null) {
			rssListView.setAdapter(null);
		}

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		// Pending thumbnail loads stop here; onResume calls activate before any new load is
		// started.
		playListAtlasCache.cancelAll();

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		playListAtlasCache.activate();

		// Redrawing the rows reruns getView, which restarts the thumbnail loads cancelled in
		// onPause.
		if(rssListView.getAdapter() != null) {
			((ArrayAdapter) rssListView.getAdapter()).notifyDataSetChanged();
		}

		// Key and touch dispatch below reset this timer, so it only runs out while the user is
		// idle.
		autoCloseController.startTimer();
	}

	@Override
	protected void onSave()
	{
		super.onSave();

		// The maxHeadlines value is not part of what is stored here.
		preferences.edit().putString(SHARED_RSS_URL, url).putString(SHARED_RSS_TITLE, title).putString(SHARED_RSS_STATION_NAME, stationName).commit();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		autoCloseController.reset();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		autoCloseController.reset();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onRestore()
	{
		super.onRestore();
	}

	private void initializeRsslist()
	{
		// several channel urls may be given, one per line
		final String[] urls = this.url.split("\n");

		// maxHeadlines is passed along with the URLs; results come back through handlerWrapper.
		mirabexHttpUtils.getRssFromChannels(urls, handlerWrapper, new DataCallback<RssChannel>()
		{

			@Override
			public void onTimeout(SocketTimeoutException e)
			{
				Log.e(RssActivity.class.getSimpleName(), "getPlaylist - timeput exception", e);
				Toast.makeText(RssActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onReady(RssChannel data)
			{
				// Must be set before initializeListView, since both the adapter and the click
				// listener read rssChannel.
				rssChannel = data;

				hideIndicator(indicatorImageView);

				initializeListView();
			}

			@Override
			public void onError(Exception e)
			{
				Log.e(PlaylistActivity.class.getSimpleName(), String.valueOf(e.getMessage()));
				Toast.makeText(RssActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}
		}, maxHeadlines);
	}

	private void initializeListView()
	{
		// The list is backed by the channel's item list, while getView looks rows up with
		// rssChannel.getItem(position).
		listAdapter = new ArrayAdapter<RssItem>(this, R.layout.rss_item_layout, 0, rssChannel.getItems())
		{
			// Seeded from the clock; every load draws a fresh long used as its identity tag.
			private Random	random	= new Random(System.currentTimeMillis());

			private void loadImage(String url, String md5, final String logicalName, final ImageView imageView, final Integer width, final Integer height)
			{
				// tag the view so results for a recycled view can be recognised and dropped
				final long randomNumber = random.nextLong();
				imageView.setTag(R.id.random_number, randomNumber);
				// Each new load of a view restarts its retry budget.
				imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);
				internalLoadImage(url, logicalName, md5, playListAtlasCache, imageView, width, height, randomNumber);
			}

			private void internalLoadImage(final String url, final String logicalName, final String md5, final AtlasCache atlasCache, final ImageView imageView, final Integer width, final Integer height,
					final long randomNumber)
			{
				// The callback is delivered on the handler from handlerWrapper, so view updates
				// run on that handler's thread.
				atlasCache.loadOrGetDrawable(url, logicalName, md5, width, height, true, null, new AtlasCache.LoadDrawableCallback()
				{

					@Override
					public void loaded(Drawable drawable, Object context)
					{
						Integer leftTries = null;

						// The result is applied only if the tag still equals this load's number; a
						// row reused for another item carries a newer number, so the late result
						// is ignored.
						if(imageView.getTag(R.id.random_number) instanceof Long) {
							long localRandomNumber = (Long) imageView.getTag(R.id.random_number);

							if(localRandomNumber == randomNumber) {

								if(drawable != null) {
									imageView.setImageDrawable(drawable);
								}
								else {

									LogFactory.get().i(PlaylistActivity.class, "Bitmap is not loaded");

									boolean canRetry = false;
									boolean useNoCover = false;

									// With no budget tag, setting 0 makes the next failure go
									// straight to the no-cover image.
									if(!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
										LogFactory.get().w(PlaylistActivity.class, "Left tries not found. Trying only once");
										imageView.setTag(R.id.left_tries, 0);
										canRetry = true;
									}
									else {
										leftTries = (Integer) imageView.getTag(R.id.left_tries);
										// Budget used up: storing -1 makes a failing no-cover load
										// land in the skip branch below, which ends the chain.
										if(leftTries == 0) {
											imageView.setTag(R.id.left_tries, leftTries - 1);
											useNoCover = true;
											canRetry = true;
											LogFactory.get().i(PlaylistActivity.class, "Can't load image. Use no cover.");
										}
										else if(leftTries < 0) {
											LogFactory.get().i(PlaylistActivity.class, "Can't load image. Skipping.");

										}
										else {
											// Example with a budget of 3: tags go 3 to 2 to 1 to 0
											// over three failures, each followed by a retry after
											// 500 ms.
											imageView.setTag(R.id.left_tries, leftTries - 1);
											leftTries -= 1;
											LogFactory.get().i(PlaylistActivity.class, "Left " + leftTries + " tries. Retrying");
											canRetry = true;
										}
									}

									if(canRetry) {

										if(useNoCover) {
											final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RssActivity.this);
											// The no-cover file's URL and md5 come from the
											// default shared preferences, not from the feed.
											final String noCoverUrl = prefs.getString("SHARED_NO_COVER_FILE_NAME", "");
											final String noCoverMd5 = prefs.getString("SHARED_NO_COVER_FILE_MD5", "");

											handlerWrapper.post(new Runnable()
											{
												@Override
												public void run()
												{
													// Keeps the same randomNumber so the staleness check
													// still applies, and passes no size.
													internalLoadImage(noCoverUrl, "nocover", noCoverMd5, atlasCache, imageView, null, null, randomNumber);
												}
											});

										}
										else {

											handlerWrapper.postDelayed(new Runnable()
											{
												@Override
												public void run()
												{
													// Retries pass no logical name or md5, only the
													// original URL and size.
													internalLoadImage(url, null, null, atlasCache, imageView, width, height, randomNumber);
												}
											}, 500);

										}

									}

								}
							}

						}

					}
				}, handlerWrapper.getHandler());
			}

			private void refreshImageBackground(ImageView imageView)
			{
				// Clears the previous item's thumbnail so a reused row does not show it while the
				// new one loads.
				imageView.setImageDrawable(null);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View resultView;

				if(convertView == null) {
					resultView = getLayoutInflater().inflate(R.layout.rss_item_layout, null);
					VerticalViewAdapter.disableDrawingCaches(resultView);
				}
				else {
					resultView = convertView;
				}

				resultView.setVisibility(View.VISIBLE);

				RssItem rssItem = rssChannel.getItem(position);

				ImageView rssImageView = (ImageView) resultView.findViewById(R.id.rss_imageview);

				refreshImageBackground(rssImageView);

				AutoEllipsizedTextView line1 = (AutoEllipsizedTextView) resultView.findViewById(R.id.rss_title_textview);

				line1.setMaxLines(6);

				line1.setTextWithEllipsizing(rssItem.getTitle());

				RssItem.ImageInfo imageInfo = null;

				// Only the first image of an item is used.
				if(rssItem.getImages().size() > 0) {
					imageInfo = rssItem.getImages().get(0);
				}

				String imageUrl = null;
				String imageMd5 = null;
				// Example: the row at position 4 gets the logical name img_4.
				String logicalName = "img_" + position;
				Integer imageWidth = null;
				Integer ImageHeight = null;

				if(imageInfo != null) {

					if(!TextUtils.isEmpty(imageInfo.url)) {
						imageUrl = imageInfo.url;
						imageMd5 = imageInfo.md5;
					}

					// A size is passed to the cache only when both dimensions are positive;
					// otherwise both stay null.
					if(imageInfo.width > 0 && imageInfo.height > 0) {
						imageWidth = imageInfo.width;
						ImageHeight = imageInfo.height;
					}
					else {
						imageWidth = null;
						ImageHeight = null;
					}
				}

				// Rows without an image URL show the bundled placeholder and start no load.
				if(TextUtils.isEmpty(imageUrl)) {
					rssImageView.setImageResource(R.drawable.no_image);
				}
				else {
					loadImage(imageUrl, imageMd5, logicalName, rssImageView, imageWidth, ImageHeight);
				}

				return resultView;
			}
		};

		rssListView.setScrollingCacheEnabled(false);
		rssListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();

		rssListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				RssItem rssItem = rssChannel.getItem(position);

				if(rssItem != null) {
					Intent intent = new Intent();

					intent.setAction("com.mirabex.KFNZAM.sliderOrCurrentMasterItemClicked");

					// YouTube items with a guid become video episodes carrying the activity's full
					// url string and the guid; every other item opens its link as a web page.
					if(!TextUtils.isEmpty(rssItem.getSource()) && "youtube".equalsIgnoreCase(rssItem.getSource()) && !TextUtils.isEmpty(rssItem.getGuid())) 
					{
						intent.putExtra("action_type", "video_episode");
						intent.putExtra("line2", title);
						intent.putExtra("action_url", url);
						intent.putExtra("action_guid", rssItem.getGuid());
					}

					else 
					{
						intent.putExtra("action_type", "web1");
						intent.putExtra("action_url", rssItem.getLink());
						intent.putExtra("line2", title);
					}


					// Sent locally with the action registered for the receiver in onCreate.
					LocalBroadcastManager.getInstance(RssActivity.this).sendBroadcast(intent);
				}
			}
		});
	}
}

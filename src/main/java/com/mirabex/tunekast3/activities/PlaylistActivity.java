package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * The songs the station played (recently played or most played), loaded from nxt_scrn_url. A song
 * that carries a song info url opens SongInfoActivity.
 */
public class PlaylistActivity extends BaseActivity
{
	@InjectView(R.id.header_back_button)
	private Button				headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView			titleTextView;

	@InjectView(R.id.content_subtitle_textview)
	private TextView			stationTextView;

	@InjectView(R.id.indicator_image_view)
	private ImageView			indicatorImageView;

	@InjectView(R.id.content_listview)
	private ListView			listView;

	@Inject
	@Named("podcasts_playlist")
	private AtlasCache			playListAtlasCache;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_list_activity);

		titleTextView.setText(getIntent().getStringExtra("nxt_scrn_title"));
		stationTextView.setText(getIntent().getStringExtra("station_name"));
		stationTextView.setVisibility(View.VISIBLE);
		setBackButton(this, headerBackButton);

		showIndicator(indicatorImageView);
		mirabexHttpUtils.getPlaylist(getIntent().getStringExtra("nxt_scrn_url"), handlerWrapper, new DataCallback<Playlist>()
		{
			@Override
			public void onReady(Playlist data)
			{
				hideIndicator(indicatorImageView);
				showSongs(data);
			}

			@Override
			public void onError(Exception e)
			{
				onLoadFailed(PlaylistActivity.this, indicatorImageView, e);
			}

			@Override
			public void onTimeout(SocketTimeoutException e)
			{
				onLoadFailed(PlaylistActivity.this, indicatorImageView, e);
			}
		});
	}

	private void showSongs(Playlist playlist)
	{
		listView.setAdapter(new ArrayAdapter<Playlist.Song>(this, R.layout.content_list_row, playlist.getItems())
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				Playlist.Song song = getItem(position);
				// For example, time "10:42" and artist "A" give "10:42  A". An empty time gives
				// just the artist.
				String line2 = TextUtils.isEmpty(song.getTime()) ? song.getArtist() : song.getTime() + "  " + song.getArtist();
				return fillRow(PlaylistActivity.this, convertView, song.getTitle(), line2, song.getImageUrl(), playListAtlasCache, handlerWrapper.getHandler());
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				String songInfoUrl = ((Playlist.Song) parent.getItemAtPosition(position)).getSongInfoUrl();
				// Tapping a song without a song info url does nothing.
				if(!TextUtils.isEmpty(songInfoUrl)) {
					Intent intent = new Intent();
					intent.setClass(PlaylistActivity.this, SongInfoActivity.class);
					// The explicit class and package keep the intent inside this app.
					intent.setPackage(getPackageName());
					intent.putExtra(SongInfoActivity.NXT_SCRN_URL, songInfoUrl);
					MirabexAppUtils.openActivity(PlaylistActivity.this, SongInfoActivity.class, intent);
				}
			}
		});
	}

	@Override
	protected void onPause()
	{
		// Image loads are cancelled before pausing. onResume activates the cache again.
		playListAtlasCache.cancelAll();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The cache is activated before the rows are rebound. The adapter is null until the
		// playlist has arrived, hence the check.
		playListAtlasCache.activate();
		// rebinding restarts the image loads cancelled while paused
		if(listView.getAdapter() != null) {
			((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
		}
	}

	// Every screen gets its data from the intent again when it is recreated, so there is nothing
	// to keep.
	@Override
	protected void onLoad()
	{
	}

	@Override
	protected void onRestore()
	{
	}

	@Override
	protected void onSave()
	{
	}

	/**
	 * Shared by the content list screens: the header back button closes the screen.
	 */
	static void setBackButton(final Activity activity, Button backButton)
	{
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.finish();
			}
		});
	}

	/**
	 * Shared by the content list screens: a failed load hides the indicator and tells the user.
	 */
	static void onLoadFailed(BaseActivity activity, View indicator, Exception e)
	{
		// The screen stays open with an empty list. Only the log and the toast report the failure.
		LogFactory.get().e(activity.getClass(), "load failed", e);
		activity.hideIndicator(indicator);
		Toast.makeText(activity, R.string.connection_error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shared by the content list screens: fills (or inflates) a content_list_row with two lines and
	 * an image loaded through the cache. The image view is tagged with its url, so a load that ends
	 * after the row was reused for another item is dropped.
	 */
	static View fillRow(Activity activity, View convertView, String line1, String line2, final String imageUrl, AtlasCache atlasCache, Handler handler)
	{
		// convertView is reused as it comes. This holds only because every adapter that calls
		// fillRow uses content_list_row.
		View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.content_list_row, null);
		((TextView) row.findViewById(R.id.content_row_line1)).setText(line1);
		TextView line2TextView = (TextView) row.findViewById(R.id.content_row_line2);
		line2TextView.setText(line2);
		// An empty second line is hidden, so the row shows a single line.
		line2TextView.setVisibility(TextUtils.isEmpty(line2) ? View.GONE : View.VISIBLE);

		final ImageView imageView = (ImageView) row.findViewById(R.id.content_row_image);
		// The image is cleared first, so a reused row never shows the previous item's image while
		// its own loads.
		imageView.setImageDrawable(null);
		// The tag is set before the load starts, so the callback compares against the latest url.
		imageView.setTag(imageUrl);
		if(TextUtils.isEmpty(imageUrl)) {
			imageView.setImageResource(R.drawable.no_image);
		}
		else {
			atlasCache.loadOrGetDrawable(imageUrl, null, null, null, null, true, null, new AtlasCache.LoadDrawableCallback()
			{
				@Override
				public void loaded(Drawable drawable, Object context)
				{
					// For example, a row shows item A and is then reused for item B. When A's
					// image arrives the tag holds B's url, so A's image is dropped.
					if(imageUrl.equals(imageView.getTag())) {
						if(drawable != null) {
							imageView.setImageDrawable(drawable);
						}
						else {
							// A load that returns no drawable shows no_image.
							imageView.setImageResource(R.drawable.no_image);
						}
					}
				}
			}, handler);
		}
		return row;
	}
}

/*
 * Runs the app's HTTP traffic on a shared pool of daemon worker threads and hands each result back
 * through a DataCallback. Most getters are thin wrappers over load, which downloads the body with
 * downloadOrThrow, turns it into a model with a Parser, and then calls deliverReady or
 * deliverFailure. Those post onReady, onError or onTimeout through the caller's HandlerWrapper, or
 * run it on the worker thread when none is given. getRssFromChannels and uploadFile do their own
 * work but use the same delivery path, and the static URL helpers rewrite query parameters before
 * a request is made.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.text.TextUtils;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.BuildConfig;
import com.mirabex.tunekast3.models.BreakingNews;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.GeoIpInfo;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.ScheduleItem;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.TrafficMaster;
import com.mirabex.tunekast3.parsers.ParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every HTTP GET of the app. Each load runs on a worker thread, hands the text to ParserFactory
 * and then calls exactly one method of the DataCallback, posted through the given HandlerWrapper
 * (so on its thread, and not at all once its owner is closed).
 */
@Singleton
public class MirabexHttpUtils {
	/**
	 * Both are milliseconds, passed to setConnectTimeout and setReadTimeout; running past either
	 * raises a SocketTimeoutException, which deliverFailure turns into onTimeout.
	 */
	public static final int CONNECT_TIMEOUT = 15000;
	public static final int READ_TIMEOUT = 20000;
	/** Config property: the address of the master station profile. */
	public static final String STATION_URL_PROPERTY = "station_url";
	/** Config property: the address of the geo-IP service. */
	public static final String GEO_IP_URL_PROPERTY = "geo_ip_url";

	private final Application application;
	private final Config config;

	/**
	 * A cached pool starts a thread whenever none is idle, so loads run side by side with no order
	 * between them; daemon threads don't keep the VM from exiting.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "MirabexHttpUtils");
			thread.setDaemon(true);
			return thread;
		}
	});

	@Inject
	public MirabexHttpUtils(Application application, Config config) {
		this.application = application;
		this.config = config;
	}

	// ---- station ----

	/**
	 * Loads the master station profile, whose address is the config property station_url.
	 */
	public void getStationProfile(HandlerWrapper handlerWrapper, DataCallback<StationProfile> callback) {
		// A missing station_url property gives null, which downloadOrThrow rejects as an empty
		// url, so the callback gets onError.
		load(config.getProperty(STATION_URL_PROPERTY), StationProfile.class, handlerWrapper, callback);
	}

	/**
	 * Loads the station profile at url, leaving the master station as it is.
	 */
	public void getStationProfileNoInitMaster(String url, HandlerWrapper handlerWrapper, DataCallback<StationProfile> callback) {
		load(url, StationProfile.class, handlerWrapper, callback);
	}

	/**
	 * @return the address of the station profile last chosen, the master's when none was
	 */
	public String getLastStationProfileUrl() {
		String url = StationLoaderHelper.getLastStationProfileUrl(application);
		// A null or empty stored address falls back to the config's station_url.
		return TextUtils.isEmpty(url) ? config.getProperty(STATION_URL_PROPERTY) : url;
	}

	public void getNavigationControlUrl(String url, HandlerWrapper handlerWrapper, DataCallback<NavigationControl> callback) {
		load(url, NavigationControl.class, handlerWrapper, callback);
	}

	public void getPageMaster(String url, HandlerWrapper handlerWrapper, DataCallback<PageMaster> callback) {
		load(url, PageMaster.class, handlerWrapper, callback);
	}

	public void getCurrentMaster(String url, HandlerWrapper handlerWrapper, DataCallback<CurrentMaster> callback) {
		load(url, CurrentMaster.class, handlerWrapper, callback);
	}

	public void getPlaylist(String url, HandlerWrapper handlerWrapper, DataCallback<Playlist> callback) {
		load(url, Playlist.class, handlerWrapper, callback);
	}

	public void getSongInfo(String url, HandlerWrapper handlerWrapper, DataCallback<SongInfo> callback) {
		load(url, SongInfo.class, handlerWrapper, callback);
	}

	public void getTrafficMaster(String url, HandlerWrapper handlerWrapper, DataCallback<TrafficMaster> callback) {
		load(url, TrafficMaster.class, handlerWrapper, callback);
	}

	public void getBreakingNews(String url, HandlerWrapper handlerWrapper, DataCallback<BreakingNews> callback) {
		load(url, BreakingNews.class, handlerWrapper, callback);
	}

	public void getPrerollAudio(String url, HandlerWrapper handlerWrapper, DataCallback<PrerollAudio> callback) {
		load(url, PrerollAudio.class, handlerWrapper, callback);
	}

	public void getPodcast(String url, HandlerWrapper handlerWrapper, DataCallback<Podcast> callback) {
		load(url, Podcast.class, handlerWrapper, callback);
	}

	public void getPodcastEpisodes(String url, HandlerWrapper handlerWrapper, DataCallback<PodcastEpisode> callback) {
		load(url, PodcastEpisode.class, handlerWrapper, callback);
	}

	/**
	 * Loads the station's program schedule, a JSON array of shows.
	 */
	public void getSchedule(String url, HandlerWrapper handlerWrapper, DataCallback<List<ScheduleItem>> callback) {
		// A list of a generic type can't be named by a Class, so this passes its own Parser; a
		// null list becomes an IOException, so the callback gets onError instead of onReady(null).
		load(url, handlerWrapper, callback, new Parser<List<ScheduleItem>>() {
			@Override
			public List<ScheduleItem> parse(String text) throws IOException {
				List<ScheduleItem> schedule = ParserFactory.fromJsonList(text, ScheduleItem.class);
				if (schedule == null) {
					throw new IOException("Can`t parse the schedule");
				}
				return schedule;
			}
		});
	}

	/**
	 * Asks the geo-IP service of the config property geo_ip_url where this device is.
	 */
	public void getGeoIpInfo_telize(HandlerWrapper handlerWrapper, DataCallback<GeoIpInfo> callback) {
		load(config.getProperty(GEO_IP_URL_PROPERTY), GeoIpInfo.class, handlerWrapper, callback);
	}

	/**
	 * Loads any JSON object of the app (weather, schedule...) into the given model class.
	 */
	public <T> void getData(String url, Class<T> type, HandlerWrapper handlerWrapper, DataCallback<T> callback) {
		load(url, type, handlerWrapper, callback);
	}

	// ---- RSS ----

	public void getRssChannel(String url, HandlerWrapper handlerWrapper, DataCallback<RssChannel> callback) {
		load(url, RssChannel.class, handlerWrapper, callback);
	}

	/**
	 * Loads the feeds one after another and merges their items, in feed order, into the first
	 * channel, keeping at most maxHeadlines items (all when maxHeadlines <= 0). A feed that fails
	 * is skipped; only when none loads is its error or timeout reported.
	 */
	public void getRssFromChannels(final String[] urls, final HandlerWrapper handlerWrapper,
								   final DataCallback<RssChannel> callback, final int maxHeadlines) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// result starts as the first feed that loads, and later feeds append their items
				// to it. failure keeps the last error and starts as a placeholder, so an empty
				// urls array still reports onError.
				RssChannel result = null;
				Exception failure = new IOException("no RSS url");
				for (String url : urls) {
					try {
						// Each address is trimmed of surrounding whitespace before the request.
						RssChannel channel = parse(downloadOrThrow(url.trim()), RssChannel.class);
						if (result == null) {
							result = channel;
						} else {
							result.getItems().addAll(channel.getItems());
						}
					} catch (Exception e) {
						LogFactory.get().e(MirabexHttpUtils.class, "Can`t load RSS " + url, e);
						failure = e;
					}
				}
				if (result != null) {
					// Items are cut from the end. Example: three feeds of 10 items with
					// maxHeadlines 12 merge to 30, and 18 removals leave the first feed's 10 items
					// and the second feed's first 2.
					while (maxHeadlines > 0 && result.getItems().size() > maxHeadlines) {
						result.getItems().remove(result.getItems().size() - 1);
					}
					deliverReady(handlerWrapper, callback, result);
				} else {
					deliverFailure(handlerWrapper, callback, failure);
				}
			}
		});
	}

	// ---- URLs ----

	/**
	 * Fills the app-wide parameters that the url carries: platform, appVersion and callsign.
	 */
	public String setCommonDynamicParameters(String url) {
		// Each step only rewrites a parameter the url already carries and never adds one. Example:
		// ...?platform=&callsign=x becomes ...?platform=android&callsign= followed by the encoded
		// call sign, while a url without appVersion stays without it.
		url = replaceParameterIfPresent(url, "platform", "android");
		url = replaceParameterIfPresent(url, "appVersion", BuildConfig.VERSION_NAME);
		url = replaceParameterIfPresent(url, "callsign", StationLoaderHelper.getCallSign(application));
		return url;
	}

	/**
	 * Sets the query parameter name of url to value (URL-encoded), adding it when url lacks it.
	 */
	public static String replaceParameter(String url, String name, String value) {
		if (url == null) {
			return null;
		}
		String encoded = encode(value);
		// Group 1 is the ?name= or &name= prefix and group 2 is the old value, up to the next & or
		// #; only the first match is replaced. Example: a?platform=ios&x=1 with android gives
		// a?platform=android&x=1.
		Matcher matcher = parameterPattern(name).matcher(url);
		if (matcher.find()) {
			return url.substring(0, matcher.end(1)) + encoded + url.substring(matcher.end(2));
		}
		int hash = url.indexOf('#');
		String base = hash < 0 ? url : url.substring(0, hash);
		String fragment = hash < 0 ? "" : url.substring(hash);
		String separator = base.indexOf('?') < 0 ? "?" : (base.endsWith("?") || base.endsWith("&") ? "" : "&");
		return base + separator + encode(name) + "=" + encoded + fragment;
	}

	private static String replaceParameterIfPresent(String url, String name, String value) {
		if (url != null && parameterPattern(name).matcher(url).find()) {
			return replaceParameter(url, name, value);
		}
		return url;
	}

	private static Pattern parameterPattern(String name) {
		// Pattern.quote makes the characters of name match literally.
		return Pattern.compile("([?&]" + Pattern.quote(name) + "=)([^&#]*)");
	}

	private static String encode(String value) {
		try {
			// A null value is written as an empty value; UTF-8 is a standard charset in Java, so
			// the catch only satisfies the checked exception.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- HTTP ----

	/**
	 * Synchronous GET.
	 * @return the body, or null when the load fails
	 */
	public static String downloadString(String url) {
		try {
			return downloadOrThrow(url);
		} catch (Exception e) {
			LogFactory.get().e(MirabexHttpUtils.class, "Can`t download " + url, e);
			return null;
		}
	}

	private static String downloadOrThrow(String url) throws IOException {
		// Null or empty addresses fail here as an IOException rather than reaching new URL.
		if (TextUtils.isEmpty(url)) {
			throw new IOException("empty url");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setInstanceFollowRedirects(true);
			int code = connection.getResponseCode();
			// Any 4xx or 5xx status becomes an IOException naming the code and url, so the caller
			// gets onError.
			if (code >= 400) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					body.write(buffer, 0, read);
				}
				// The body is read whole into memory and decoded as UTF-8, whatever charset the
				// response declares.
				return body.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * POSTs the bytes of file to url (the station server keeps them, e.g. a recorded message); the
	 * callback gets the HTTP status.
	 */
	public void uploadFile(final String url, final File file, final String contentType, final HandlerWrapper handlerWrapper, final DataCallback<Integer> callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					try {
						connection.setConnectTimeout(CONNECT_TIMEOUT);
						connection.setReadTimeout(READ_TIMEOUT);
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", contentType);
						// Fixed-length mode sends the file size as Content-Length and streams the
						// body instead of buffering it; the size is cast to int.
						connection.setFixedLengthStreamingMode((int) file.length());
						InputStream in = new FileInputStream(file);
						OutputStream out = connection.getOutputStream();
						try {
							byte[] buffer = new byte[8192];
							int read;
							while ((read = in.read(buffer)) > 0) {
								out.write(buffer, 0, read);
							}
						} finally {
							in.close();
							out.close();
						}
						// The status is read only after the whole body is written and both streams
						// are closed.
						int code = connection.getResponseCode();
						if (code >= 400) {
							throw new IOException("HTTP " + code + " for " + url);
						}
						// The callback's value is the status code itself, which is below 400 here.
						deliverReady(handlerWrapper, callback, code);
					} finally {
						connection.disconnect();
					}
				} catch (Exception e) {
					LogFactory.get().e(MirabexHttpUtils.class, "Can`t upload to " + url, e);
					deliverFailure(handlerWrapper, callback, e);
				}
			}
		});
	}

	private <T> void load(String url, final Class<T> type, HandlerWrapper handlerWrapper, DataCallback<T> callback) {
		load(url, handlerWrapper, callback, new Parser<T>() {
			@Override
			public T parse(String text) throws IOException {
				return MirabexHttpUtils.parse(text, type);
			}
		});
	}

	private <T> void load(final String url, final HandlerWrapper handlerWrapper, final DataCallback<T> callback, final Parser<T> parser) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				T data;
				try {
					// Download and parsing share one try, so a network failure, a timeout and a
					// parse error each end in a single deliverFailure.
					data = parser.parse(downloadOrThrow(url));
				} catch (Exception e) {
					LogFactory.get().e(MirabexHttpUtils.class, "Can`t load " + url, e);
					deliverFailure(handlerWrapper, callback, e);
					return;
				}
				// deliverReady sits outside the try, so a load never reports both outcomes.
				deliverReady(handlerWrapper, callback, data);
			}
		});
	}

	/**
	 * Turns the downloaded text into the callback's type; throwing IOException routes the load to
	 * deliverFailure.
	 */
	private interface Parser<T> {
		T parse(String text) throws IOException;
	}

	@SuppressWarnings("unchecked")
	private static <T> T parse(String text, Class<T> type) throws IOException {
		// RssChannel goes through the RSS parser and every other type through fromJson; a null
		// result from either is raised as an IOException so it reaches onError.
		T data = type == RssChannel.class ? (T) ParserFactory.parseRss(text) : ParserFactory.fromJson(text, type);
		if (data == null) {
			throw new IOException("Can`t parse " + type.getSimpleName());
		}
		return data;
	}

	private static <T> void deliverReady(HandlerWrapper handlerWrapper, final DataCallback<T> callback, final T data) {
		deliver(handlerWrapper, new Runnable() {
			@Override
			public void run() {
				callback.onReady(data);
			}
		});
	}

	private static <T> void deliverFailure(HandlerWrapper handlerWrapper, final DataCallback<T> callback, final Exception e) {
		deliver(handlerWrapper, new Runnable() {
			@Override
			public void run() {
				// A SocketTimeoutException from either timeout goes to onTimeout; every other
				// exception goes to onError.
				if (e instanceof SocketTimeoutException) {
					callback.onTimeout((SocketTimeoutException) e);
				} else {
					callback.onError(e);
				}
			}
		});
	}

	private static void deliver(HandlerWrapper handlerWrapper, Runnable runnable) {
		// With a HandlerWrapper, the callback runs on that wrapper's handler and is dropped once
		// its owner is closed or the wrapper is disposed; without one, it runs at once on the
		// worker thread.
		if (handlerWrapper != null) {
			handlerWrapper.post(runnable);
		} else {
			runnable.run();
		}
	}
}

/*
 * Fetches the chosen station's pre-roll audio ad and reports the result through the handler
 * wrapper. Each call posts exactly one of onFail or onSuccess. The pre-roll address comes from
 * StationLoaderHelper; with no address no request is made.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.Context;
import android.text.TextUtils;

import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.StationLoaderHelper;

import java.net.SocketTimeoutException;

/**
 * Requests the pre-roll audio ad of the chosen station (played before an episode).
 */
@Singleton
public class PrerollAudioHelper {

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	/**
	 * Posts onSuccess with an ad that has audio, otherwise onFail.
	 */
	public void requestPrerollAudio(Context context, final HandlerWrapper handlerWrapper, final Runnable onFail,
			final RunnableWithParams<PrerollAudio> onSuccess) {
		String url = StationLoaderHelper.getPrerollAudioUrl(context);
		// An empty or missing address fails right away, but still through the handler, like every
		// other outcome.
		if (TextUtils.isEmpty(url)) {
			handlerWrapper.post(onFail);
			return;
		}
		mirabexHttpUtils.getPrerollAudio(url, handlerWrapper, new DataCallback<PrerollAudio>() {
			@Override
			public void onReady(PrerollAudio data) {
				// A reply counts only when it carries an audio url. A null reply, or one with an
				// empty url, is handled like an error.
				if (data != null && !TextUtils.isEmpty(data.getAudioUrl())) {
					// The ad rides on the runnable itself, so it is set before the post.
					onSuccess.setParam(data);
					handlerWrapper.post(onSuccess);
				} else {
					handlerWrapper.post(onFail);
				}
			}

			@Override
			public void onError(Exception exception) {
				handlerWrapper.post(onFail);
			}

			@Override
			public void onTimeout(SocketTimeoutException exception) {
				handlerWrapper.post(onFail);
			}
		});
	}
}

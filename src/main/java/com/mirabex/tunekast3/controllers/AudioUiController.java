/*
 * Acts as the single bridge between the audio service and the player UI: once initialized, it
 * listens for local broadcasts with the ACTION_UPDATE_PLAYER_UI action and forwards their
 * category, action and extras to the UiManager. Alarm, stream-URL and controller queries are
 * handed straight to an AudioServiceController, which is fetched lazily from the object manager
 * and cached. initialize and dispose are guarded by the inited flag, so repeated calls do nothing
 * until the other one runs. Delegating methods expect the object manager to already hold the
 * service controller.
 */
package com.mirabex.tunekast3.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Timer;

/**
 * Хэндлер комманд видимых в UI вида play stop dellay.
 */
@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject
{

	private AudioServiceController innerAudioServiceController;

	private Context appContext;
	private HandlerWrapper handlerWrapper;

	@Inject
	private ImageLoader imageLoader;

	@Inject
	private StorageDAO storageDAO;

	@Inject
	private UiCalculations uiCalculations;
	
	@Inject
	private UiManager uiManager;

	/**
	 * Only ACTION_UPDATE_PLAYER_UI is added to the receiver's filter; EXTRA_CATEGORY and
	 * EXTRA_ACTION name the int extras the receiver reads from those intents.
	 */
	public static final String RECONNECTED_STREAM = "com.mirabex.KFNZAMAudioUiController.ReconnectedStream";
	public static final String ACTION_UPDATE_PLAYER_UI = "com.mirabex.KFNZAMPlayerUi.Update";
	public static final String EXTRA_CATEGORY = "UiCategoryExtra";
	public static final String EXTRA_ACTION = "UiActionExtra";

	public static final String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";

	private Timer countingTimer;
	private int currentPosition;
	private int currentDelta;
	private volatile int maxAllowedPosition;
	private Timer audioUpdateTimer;
	private Timer positionTimer;
	private Timer closeVolumeMenuTimer;

	private boolean stopAutoRefreshSeekBar = false;
	private boolean inited = false;
	private boolean isClosed;
	private int beforeMuteSoundLevel = -1;
	private boolean isLocal = false;
	private boolean isMessageShowing = false;
	private Object messageBoxLocker = new Object();
	private boolean audioServiceReceiverIsRegister = false;

	@Override
	public void configure(Context context, Object sharedObject)
	{
	}

	@Override
	public void initialize(Context context, int level)
	{
		// Only the first call after construction or after dispose does any work, so the receiver
		// is never registered twice.
		if (!inited)
		{
			// The application context outlives any activity, so a caller's activity context is not
			// kept alive by this singleton.
			appContext = context.getApplicationContext();
			isClosed = false;
			handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);

			// player UI updates arrive through local broadcasts
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
			localBroadcastManager.registerReceiver(audioServiceReceiver, getIntentFilter());
			// dispose checks this flag and unregisters only a receiver that was actually
			// registered.
			audioServiceReceiverIsRegister = true;

			inited = true;
		}
	}
	
	/**
	 * Buffering is checked only while the radio reports playing: playing and buffering sends
	 * WAITING, playing without buffering sends PLAYING, and anything else sends STOPPED.
	 */
	public void updateViewAfterResume(){
		if (getAudioServiceController().isRadioPlaying()) {
			if (getAudioServiceController().isBuffering()) {
				uiManager.receiveMessage(
						UiController.Category.STREAM, 
						UiController.Action.WAITING, 
						null							
				);				
			} else {
				uiManager.receiveMessage(
						UiController.Category.STREAM, 
						UiController.Action.PLAYING, 
						null					
				);						
			}
		} else {
			uiManager.receiveMessage(
					UiController.Category.STREAM, 
					UiController.Action.STOPPED, 
					null		
			);						
		}		
	}

	@Override
	public boolean isInitialized()
	{
		return inited;
	}

	@Override
	public void dispose()
	{
		// Clearing inited lets a later initialize call set everything up again, including a fresh
		// handler wrapper and receiver registration.
		if (inited)
		{
			inited = false;
			isClosed = true;
			handlerWrapper.dispose();
			if (audioServiceReceiverIsRegister)
			{
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
				localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			}
			countingTimer = null;
			positionTimer = null;
		}
	}

	/**
	 * The callback is passed through unchanged, and the service controller decides when to run it.
	 */
	public void prepareAlarm(String url, boolean fromAssets, Runnable alarmPreparedCallback)
	{
		getAudioServiceController().prepareAlarm(url, fromAssets, alarmPreparedCallback);
	}

	public void setAlarmVolume(float level)
	{
		getAudioServiceController().setAlarmVolume(level);
	}

	public void playAlarmOnce()
	{
		getAudioServiceController().playAlarmOnce();
	}

	public void playAlarmLoop()
	{
		getAudioServiceController().playAlarmLoop();
	}

	/*********************
	 * if running alarm is playing shutdown it
	 */
	public void stopPlayAlarm()
	{
		getAudioServiceController().stopPlayAlarm();
	}

	public void shutdownAlarm()
	{
		getAudioServiceController().shutdownAlarm();
	}
	
	public void displayRadioWaiting(){
		uiManager.receiveMessage(
				UiController.Category.STREAM, 
				UiController.Action.WAITING, 
				null
		);
		
	}
	public void displayRadioStopped(){
		uiManager.receiveMessage(
				UiController.Category.STREAM, 
				UiController.Action.STOPPED, 
				null
		);		
	}	

	/**
	 * The filter matches a single action, so broadcasts with any other action never reach
	 * audioServiceReceiver.
	 */
	private IntentFilter getIntentFilter()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATE_PLAYER_UI);
		return filter;
	}

	public String getCurrentServiceUrl()
	{
		return getAudioServiceController().getCurrentServiceUrl();
	}

	/**
	 * Receiver for player UI update intents; forwards category and action to the UI manager.
	 */
	private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

			// Missing extras come through as -1 and are forwarded unchanged. The full extras
			// bundle goes along as the third argument, and Intent.getExtras returns null when the
			// intent carries no extras.
			int category = intent.getIntExtra(AudioUiController.EXTRA_CATEGORY, -1);
			int action = intent.getIntExtra(AudioUiController.EXTRA_ACTION, -1);

			uiManager.receiveMessage(category, action, intent.getExtras());

		}
	};

	@Override
	public boolean isClosed()
	{
		return isClosed;
	}

	public AudioServiceController getController()
	{
		return getAudioServiceController();
	}

	@Inject
	protected ObjectManagerHelper objectManager;

	@Override
	public int getName()
	{
		return 2;
	}

	private AudioServiceController getAudioServiceController()
	{
		// A null result leaves the field null, so the next call looks it up again and logs again.
		// An uninitialized controller is still cached and returned, so that warning is logged only
		// on the first lookup.
		if (innerAudioServiceController == null)
		{
			// The object stored at index 0 is cast to AudioServiceController.
			innerAudioServiceController = (AudioServiceController) objectManager.manager().get(0);
			if (innerAudioServiceController == null)
			{
				LogFactory.get().e(AudioUiController.class, "ERROR!!! Cant get audioServiceController from objectManager");
			}
			else if (!innerAudioServiceController.isInitialized())
			{
				LogFactory.get().e(AudioUiController.class, "ERROR!!! audioServiceController is not initialized");
			}
		}
		return innerAudioServiceController;
	}
}

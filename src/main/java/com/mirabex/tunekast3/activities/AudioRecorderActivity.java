/*
 * Records microphone audio to one AAC file in MPEG-4 format in the cache directory, plays it back
 * and uploads it. The record button toggles on whether a recorder exists and asks for RECORD_AUDIO
 * before starting. A self-reposting runnable redraws the elapsed time while recording. Play and
 * send are enabled only after a stop that actually recorded something. Each new recording
 * overwrites the same file, and leaving the screen stops both recording and playback.
 */
package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.io.File;
import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * Records a message for the station (at most SHARED_MAX_RECORD_DURATION seconds), plays it back
 * and sends it by POST to the station's audio message url.
 */
public class AudioRecorderActivity extends BaseActivity implements MediaPlayer.OnCompletionListener
{
	@InjectView(R.id.header_back_button)
	private Button				headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView			titleTextView;

	@InjectView(R.id.recorder_time_textview)
	private TextView			timeTextView;

	@InjectView(R.id.recorder_record_button)
	private Button				recordButton;

	@InjectView(R.id.recorder_play_button)
	private Button				playButton;

	@InjectView(R.id.recorder_send_button)
	private Button				sendButton;

	// seconds; 0 means no limit
	private int					maxDuration;

	/**
	 * The same file is reused, so each recording replaces the last one.
	 */
	private File				messageFile;

	/**
	 * Non-null exactly while recording; the record button and onPause test it.
	 */
	private MediaRecorder		recorder;

	/**
	 * Non-null exactly while playing back; the play button toggles on it.
	 */
	private MediaPlayer			player;

	/**
	 * Elapsed realtime, so changes to the wall clock do not affect the shown time.
	 */
	private long				recordStart;

	// shows the recorded time once a second while recording
	private Runnable			timeUpdater	= new Runnable()
	{
		@Override
		public void run()
		{
			// The updater stops reposting itself once the recorder is null, so it needs no
			// separate cancel.
			if(recorder != null) {
				showTime((SystemClock.elapsedRealtime() - recordStart) / 1000);
				handlerWrapper.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_recorder_activity);

		// A missing extra gives 0, which means no limit.
		maxDuration = getIntent().getIntExtra("SHARED_MAX_RECORD_DURATION", 0);
		messageFile = new File(getCacheDir(), "message.m4a");

		titleTextView.setText(R.string.recorder_title);
		PlaylistActivity.setBackButton(this, headerBackButton);
		showTime(0);
		// There is nothing to play or send until a recording has finished.
		playButton.setEnabled(false);
		sendButton.setEnabled(false);

		recordButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(recorder != null) {
					stopRecording();
				}
				else {
					permission(SHOW_PERMISSION_HINT_IF_NEED, Manifest.permission.RECORD_AUDIO, getString(R.string.recorder_permission_title),
							getString(R.string.recorder_permission_message), new RunnableWithParams<Integer>()
							{
								@Override
								public void run()
								{
									// The permission result arrives as the runnable's parameter,
									// and only a granted result starts recording.
									if(RequestAndType.isGranted(getParam())) {
										startRecording();
									}
									else {
										Toast.makeText(AudioRecorderActivity.this, R.string.recorder_permission_message, Toast.LENGTH_LONG).show();
									}
								}
							});
				}
			}
		});

		playButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(player != null) {
					stopPlaying();
				}
				else {
					startPlaying();
				}
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				send();
			}
		});
	}

	private void showTime(long seconds)
	{
		// 75 seconds shows as "1:15"; with a limit of 120 it shows as "1:15 / 2:00".
		String time = String.format("%d:%02d", seconds / 60, seconds % 60);
		if(maxDuration > 0) {
			time += String.format(" / %d:%02d", maxDuration / 60, maxDuration % 60);
		}
		timeTextView.setText(time);
	}

	private void startRecording()
	{
		// Playback of the old file stops first because the recording is about to overwrite it.
		stopPlaying();
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(messageFile.getAbsolutePath());
			if(maxDuration > 0) {
				// The limit is in seconds, but MediaRecorder takes milliseconds.
				recorder.setMaxDuration(maxDuration * 1000);
			}
			recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
			{
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra)
				{
					// Reaching the limit stops recording the same way as the button does.
					if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						stopRecording();
					}
				}
			});
			// The source, format, encoder and output must all be set before prepare, and prepare
			// must come before start.
			recorder.prepare();
			recorder.start();
		}
		catch(Exception e) {
			LogFactory.get().e(AudioRecorderActivity.class, "Can't start recording", e);
			// Any setup failure releases the recorder and nulls it, so the button stays in its
			// record state.
			recorder.release();
			recorder = null;
			Toast.makeText(this, R.string.recorder_error, Toast.LENGTH_LONG).show();
			return;
		}

		// The start time and button changes happen only after start succeeded.
		recordStart = SystemClock.elapsedRealtime();
		recordButton.setText(R.string.recorder_stop_button);
		playButton.setEnabled(false);
		sendButton.setEnabled(false);
		handlerWrapper.post(timeUpdater);
	}

	private void stopRecording()
	{
		boolean recorded = true;
		try {
			recorder.stop();
		}
		catch(RuntimeException e) {
			// stop right after start: nothing was recorded
			LogFactory.get().w(AudioRecorderActivity.class, "Nothing recorded", e);
			recorded = false;
		}
		recorder.release();
		recorder = null;
		recordButton.setText(R.string.recorder_record_button);
		// A stop that failed leaves play and send disabled.
		playButton.setEnabled(recorded);
		sendButton.setEnabled(recorded);
	}

	private void startPlaying()
	{
		player = new MediaPlayer();
		try {
			player.setDataSource(messageFile.getAbsolutePath());
			player.setOnCompletionListener(this);
			// prepare blocks until ready; the source is a local file.
			player.prepare();
			player.start();
			playButton.setText(R.string.recorder_stop_button);
		}
		catch(Exception e) {
			LogFactory.get().e(AudioRecorderActivity.class, "Can't play the message", e);
			// Releases the half-built player and puts the button label back.
			stopPlaying();
			Toast.makeText(this, R.string.recorder_error, Toast.LENGTH_LONG).show();
		}
	}

	private void stopPlaying()
	{
		if(player != null) {
			player.release();
			player = null;
			playButton.setText(R.string.recorder_play_button);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// When playback ends, the button returns to play.
		stopPlaying();
	}

	private void send()
	{
		// Disabled while uploading so a second tap cannot start another upload; only the error
		// path enables it again.
		sendButton.setEnabled(false);
		mirabexHttpUtils.uploadFile(dataManager.getStationProfile().getAudioMessageUrl(), messageFile, "audio/mp4", handlerWrapper, new DataCallback<Integer>()
		{
			@Override
			public void onReady(Integer status)
			{
				Toast.makeText(AudioRecorderActivity.this, R.string.recorder_sent, Toast.LENGTH_LONG).show();
				// Any reply that reaches onReady counts as sent; the status value is not checked.
				finish();
			}

			@Override
			public void onError(Exception e)
			{
				Toast.makeText(AudioRecorderActivity.this, R.string.recorder_send_failed, Toast.LENGTH_LONG).show();
				sendButton.setEnabled(true);
			}

			@Override
			public void onTimeout(SocketTimeoutException e)
			{
				// A timeout is reported the same way as any other failure.
				onError(e);
			}
		});
	}

	@Override
	protected void onPause()
	{
		// recording and playback do not go on behind other screens
		if(recorder != null) {
			// Stopping here also enables play and send if something was recorded.
			stopRecording();
		}
		stopPlaying();
		super.onPause();
	}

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
}

/*
 * Takes the message the user typed and, once the SEND_SMS permission is granted, turns the
 * contentUrl extra into a phone number and sends the text as a multipart SMS. Control runs from
 * the send button through the permission callback into sendSms. After sendSms returns the screen
 * closes, whether or not a number was found. Each part gets its own pending broadcast, so the sent
 * result of every part is reported.
 */
package com.mirabex.tunekast3.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.UriContentController;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * Writes a text message to the station and sends it as SMS to the address of the extra
 * contentUrl (a number, sms: or smsto:). Each part reports through the broadcast SMS_SENT_ACTION
 * with SMS_PARTS_COUNT, which the main screen counts to tell the user the outcome.
 */
public class SmsStationActivity extends BaseActivity {
	/**
	 * Extra on each sent broadcast that holds the total number of parts of the message.
	 */
	public static final String SMS_PARTS_COUNT = "SMS_PARTS_COUNT";
	public static final String SMS_SENT_ACTION = "sms_sent";

	@InjectView(R.id.header_back_button)
	private Button backButton;

	@InjectView(R.id.header_back_button_area)
	private View backButtonArea;

	@InjectView(R.id.header_title_textview)
	private TextView titleTextView;

	@InjectView(R.id.sms_station_name_textview)
	private TextView stationNameTextView;

	@InjectView(R.id.sms_station_message_edittext)
	private EditText messageEditText;

	@InjectView(R.id.sms_station_send_button)
	private Button sendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sms_station_activity);

		String title = getIntent().getStringExtra("nxt_scrn_title");
		titleTextView.setText(title == null ? "" : title);
		String stationName = getIntent().getStringExtra("stationName");
		stationNameTextView.setText(stationName == null ? "" : stationName);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Widens the back button's touch target to the area around it.
		expandTouchArea(backButtonArea, backButton);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty message does nothing, and no permission request is made for it.
				if (messageEditText.getText().length() > 0) {
					send();
				}
			}
		});
	}

	private void send() {
		permission(SHOW_PERMISSION_HINT_IF_NEED, Manifest.permission.SEND_SMS, getString(R.string.h5_sms_permission_title),
				getString(R.string.h5_sms_permission_message), new RunnableWithParams<Integer>() {
					@Override
					public void run() {
						// The permission outcome comes as the int parameter; a refusal keeps the
						// screen open and shows a message, so the typed text stays.
						if (RequestAndType.isGranted(getParam())) {
							sendSms(messageEditText.getText().toString());
							finish();
						} else {
							DialogUtils.showMessageBox(SmsStationActivity.this, getString(R.string.h5_sms_not_allowed));
						}
					}
				});
	}

	private void sendSms(String message) {
		// the station's number, from a bare number or an sms:, smsto: or tel: address
		UriContentController resolver = new UriContentController(false, false, true, WebControlsActivity.class,
				"content_url", null, null).forceUseSms(true);
		String address = null;
		// Only an address resolved in smsto: form gives a number; the prefix is stripped, so
		// smsto:12345 becomes 12345, and any other result leaves address null.
		if (resolver.resolveUrl(getIntent().getStringExtra("contentUrl"), this) && resolver.getResolvedUrl().startsWith("smsto:")) {
			address = resolver.getResolvedUrl().substring("smsto:".length());
		}
		if (TextUtils.isEmpty(address)) {
			LogFactory.get().w(SmsStationActivity.class, "No number to text: " + getIntent().getStringExtra("contentUrl"));
			return;
		}

		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits the text into parts that each fit one SMS, and one pending
		// broadcast is built for each part.
		ArrayList<String> parts = smsManager.divideMessage(message);
		ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
		for (int i = 0; i < parts.size(); i++) {
			Intent sent = new Intent(SMS_SENT_ACTION);
			sent.setPackage(getPackageName());
			sent.putExtra(SMS_PARTS_COUNT, parts.size());
			// The part index serves as the request code so each PendingIntent stays distinct; with
			// one shared code, FLAG_UPDATE_CURRENT would give every part the same intent.
			sentIntents.add(PendingIntent.getBroadcast(this, i, sent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		// No delivery intents are passed, so only the sent result of each part is reported.
		smsManager.sendMultipartTextMessage(address, null, parts, sentIntents, null);
	}

	@Override
	protected void onLoad() {
	}

	@Override
	protected void onRestore() {
	}

	@Override
	protected void onSave() {
	}
}

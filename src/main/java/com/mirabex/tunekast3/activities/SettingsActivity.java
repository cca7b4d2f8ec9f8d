package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import roboguice.inject.InjectView;

/**
 * The app settings the user cannot change anywhere else: whether the main screen shows its
 * first-start hint again (the hint itself only lets the user turn it off).
 */
public class SettingsActivity extends BaseActivity
{
	// read by MainActivity: true once the user chose not to see the first-start hint
	private static final String	SHARED_IS_FIRST_START_OVERLAY_SHOWED	= "SHARED_IS_FIRST_START_OVERLAY_SHOWED";

	@InjectView(R.id.header_back_button)
	private Button				headerBackButton;

	@InjectView(R.id.header_title_textview)
	private TextView			titleTextView;

	@InjectView(R.id.settings_start_hint_checkbox)
	private CheckBox			startHintCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		titleTextView.setText(R.string.settings_title);
		PlaylistActivity.setBackButton(this, headerBackButton);

		// The checkbox is the inverse of the stored flag. Checked means the hint shows. With
		// nothing stored the flag is false, so the box starts checked.
		startHintCheckBox.setChecked(!preferences.getBoolean(SHARED_IS_FIRST_START_OVERLAY_SHOWED, false));
		startHintCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// commit writes synchronously, so MainActivity reads the new value when the user
				// goes back to it.
				preferences.edit().putBoolean(SHARED_IS_FIRST_START_OVERLAY_SHOWED, !isChecked).commit();
			}
		});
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

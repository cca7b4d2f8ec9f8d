/*
 * Wires the main player's menu icon and its surrounding layout to a single click handler that
 * sends an "Open menu" menu-item broadcast through the local broadcast manager, leaving the actual
 * menu opening to whichever receiver listens for that action. setupView must run before
 * listUsedViews has real views to report; until then both map entries are null.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/***
 * Opens the menu from the main player by broadcasting a menu item click
 */

public class MainPlayerMenuButton extends UiControl {
	private RelativeLayout		layout;
	private View				button;		
	
	public MainPlayerMenuButton(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View parentView) {
		super.setupView(calculations, parentView);
		layout = (RelativeLayout) parentView.findViewById(R.id.player_menu_layout);
		button = parentView.findViewById(R.id.player_menu_image_view);
		// One listener is shared by the icon and its layout, so a tap on either area sends the
		// same broadcast; the context comes from the clicked view, so the control keeps no context
		// of its own.
		View.OnClickListener toMenuClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();	
				intent.setAction("com.mirabex.KFNZAM.menuItemClicked");	
				intent.putExtra("com.mirabex.KFNZAM.menuItemExtras", "Open menu");
				LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);	
			}
		};
		button.setOnClickListener(toMenuClick);
		layout.setOnClickListener(toMenuClick);
		layout.setVisibility(View.VISIBLE);

		// The layout gets the shared player button-layout width and the icon the shared button
		// size, the same two ids the weather button uses, so both buttons size alike.
		calculations.setup(R.id.ui_main_player_button_layout_width, layout);	
		calculations.setup(R.id.ui_main_player_button_size, button);			
	}
	

	@Override
	public String getName() {
		return "Menu controller";
	}
	
	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> map=new HashMap<String, View>();
		map.put("layout", this.layout);
		map.put("button", this.button);
		return map;
	}
}

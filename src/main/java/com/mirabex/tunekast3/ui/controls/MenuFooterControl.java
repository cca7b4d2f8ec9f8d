/*
 * Builds the side menu's footer: setupView inflates the footer layout, appends it as the last
 * child of the parent menu and writes the about-style version text into its label. listUsedViews
 * then hands the two views it created, by name, to the UiControl base.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * The bottom of the side menu: the app version.
 */
public class MenuFooterControl extends UiControl {

	private View layout;
	private TextView versionView;

	public MenuFooterControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View parentView) {
		super.setupView(calculations, parentView);
		// The parent must be a ViewGroup; the layout is inflated with attachToRoot false so the
		// addView below attaches it exactly once, at the end.
		ViewGroup menu = (ViewGroup) parentView;
		layout = LayoutInflater.from(menu.getContext()).inflate(R.layout.menu_footer, menu, false);
		menu.addView(layout);
		versionView = (TextView) layout.findViewById(R.id.menu_footer_version);
		versionView.setText(MirabexAppUtils.getVersionForAbout(menu.getContext()));
	}

	@Override
	public String getName() {
		return "Menu Footer";
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> map = new HashMap<String, View>();
		map.put("layout", this.layout);
		map.put("versionView", this.versionView);
		return map;
	}
}

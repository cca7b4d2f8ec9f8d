package com.mirabex.tunekast3.utils.calculations;

import android.app.Application;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMaster;

/**
 * Sizes of the app's views, computed from the screen size by a rule per view id, and applied to
 * the views' LayoutParams.
 */
@Singleton
public class UiCalculations {
	/** A size the rule leaves as the layout gives it. */
	public static final int NO_CHANGE = Integer.MIN_VALUE;

	private final Application application;
	/**
	 * 0 until setRootLayoutHeight is called; verticalLayout then keeps its layout height.
	 */
	private int rootLayoutHeight = 0;
	/** Height of the banner ad area, from the page master's ad size; 0 when unknown. */
	private int adHeight = 0;

	@Inject
	public UiCalculations(Application application) {
		this.application = application;
	}

	public int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	public void setRootLayoutHeight(int rootLayoutHeight) {
		this.rootLayoutHeight = rootLayoutHeight;
	}

	/**
	 * @return the size the rule of the view id gives, in px (or MATCH_PARENT / WRAP_CONTENT);
	 *         NO_CHANGE when it has none
	 */
	public int get(int resId, CalculationTypes type) {
		// Every rule scales from the screen width, heights too. On a 1080 px wide screen the menu
		// header is 270 px high and the player buttons are 120 px square.
		int w = getScreenWidth();
		int width = NO_CHANGE;
		int height = NO_CHANGE;
		if (resId == R.id.main_menu) {
			// Four fifths of the width: 1080 gives 864 px.
			width = w * 4 / 5;
		} else if (resId == R.id.vertical_anti_scroll) {
			width = w;
		} else if (resId == R.id.menu_header) {
			height = w / 4;
		} else if (resId == R.id.menu_station_image || resId == R.id.main_first_start_more_info_image) {
			// Square: 1080 / 5 = 216 px on each side.
			width = w / 5;
			height = width;
		} else if (resId == R.id.ui_main_player_button_layout_width) {
			width = w / 6;
		} else if (resId == R.id.ui_main_player_button_size) {
			width = w / 9;
			height = width;
		} else if (resId == R.id.admarvel_view_layout_background) {
			width = w;
			height = adHeight > 0 ? adHeight : NO_CHANGE;
		} else if (resId == R.id.verticalLayout) {
			width = w;
			// The list fills the root minus the banner area, e.g. 1920 - 168 = 1752 px. With
			// adHeight 0 it fills the whole root.
			height = rootLayoutHeight > 0 ? rootLayoutHeight - adHeight : NO_CHANGE;
		} else if (resId == R.id.main_first_start_tap_to_continue || resId == R.id.main_first_start_mute
				|| resId == R.id.main_first_start_scroll_page) {
			width = ViewGroup.LayoutParams.WRAP_CONTENT;
			height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		// Width and height are both worked out; only the requested one is returned.
		return type == CalculationTypes.Width ? width : height;
	}

	/**
	 * Applies the rule of resId to the view's LayoutParams.
	 */
	public void setup(int resId, View view) {
		// A view without LayoutParams is left untouched.
		if (view == null || view.getLayoutParams() == null) {
			return;
		}
		ViewGroup.LayoutParams params = view.getLayoutParams();
		int width = get(resId, CalculationTypes.Width);
		int height = get(resId, CalculationTypes.Height);
		if (width != NO_CHANGE) {
			params.width = width;
		}
		if (height != NO_CHANGE) {
			params.height = height;
		}
		// Setting the params again makes the view lay itself out with the new sizes.
		view.setLayoutParams(params);
	}

	/**
	 * Like setup, after taking the banner ad size (its aspect ratio at screen width) from the
	 * page master.
	 */
	public void setupWithParams(int resId, View view, PageMaster pageMaster) {
		if (pageMaster != null) {
			try {
				// A missing ad size or one that is not a number throws here and is caught below.
				int adWidth = Integer.parseInt(pageMaster.getAdWidth().trim());
				int adHeightValue = Integer.parseInt(pageMaster.getAdHeight().trim());
				// A zero or negative size keeps the adHeight of an earlier call, since the
				// singleton holds it across pages.
				if (adWidth > 0 && adHeightValue > 0) {
					// Keeps the ad's proportions at screen width: a 320x50 ad on a 1080 px screen
					// gives 1080 * 50 / 320 = 168 px, rounded down.
					adHeight = getScreenWidth() * adHeightValue / adWidth;
				}
			} catch (RuntimeException e) {
				// no usable ad size: the layout's own height stays
			}
		}
		setup(resId, view);
	}

	private DisplayMetrics getDisplayMetrics() {
		return application.getResources().getDisplayMetrics();
	}
}

/*
 * Fills the side menu with one tappable entry per MenuItem of the controller's navigation control.
 * setupView inflates a container and slots it before the footer. For each item it then inflates an
 * entry, labels it, tags it with a MenuDownloadImageHelper, wires the controller's shared click
 * listener and asks the controller's image downloader for the icon. The player must be a
 * MenuController.
 */
package com.mirabex.tunekast3.ui.controls;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.MenuItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.utils.MenuDownloadImageHelper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * The entries of the side menu, one per item of the navigation control. A tap goes to the menu
 * controller's item listener through the entry's MenuDownloadImageHelper tag.
 */
public class MenuItemsControl extends UiControl {

	private View layout;
	private LinearLayout itemsLayout;

	public MenuItemsControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations calculations, View parentView) {
		super.setupView(calculations, parentView);
		MenuController controller = (MenuController) player;
		ViewGroup menu = (ViewGroup) parentView;
		LayoutInflater inflater = LayoutInflater.from(menu.getContext());

		// The entries fill the space between the header and the footer.
		layout = inflater.inflate(R.layout.menu_items, menu, false);
		// Inserting at the footer's index keeps the entries above it; with no footer in the menu,
		// indexOfChild gets null and returns -1, so the container is appended at the end. Height 0
		// with weight 1 lets it take the leftover space.
		menu.addView(layout, menu.indexOfChild(menu.findViewById(R.id.menu_footer_layout)),
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		itemsLayout = (LinearLayout) layout.findViewById(R.id.menu_items_layout);

		NavigationControl navigationControl = controller.getNavigationControl();
		// Without a navigation control or its item list, the empty container stays in place and no
		// entries are built.
		if (navigationControl == null || navigationControl.getMenuItems() == null) {
			return;
		}
		for (MenuItem item : navigationControl.getMenuItems()) {
			View itemView = inflater.inflate(R.layout.menu_item, itemsLayout, false);
			TextView textView = (TextView) itemView.findViewById(R.id.menu_item_text);
			// An empty or null next-screen title falls back to the item's name.
			textView.setText(TextUtils.isEmpty(item.getNextScreenTitle()) ? item.getName() : item.getNextScreenTitle());
			MenuDownloadImageHelper helper = new MenuDownloadImageHelper(item,
					(ImageView) itemView.findViewById(R.id.menu_item_image));
			itemView.setTag(helper);
			itemView.setOnClickListener(controller.getOnMenuItemClickListener());
			itemsLayout.addView(itemView);
			// The helper carries the entry's ImageView, where the downloaded icon is set later.
			controller.getImagesDownloader().download(helper);
		}
	}

	@Override
	public String getName() {
		return "Menu Items";
	}

	@Override
	public HashMap<String, View> listUsedViews() {
		HashMap<String, View> map = new HashMap<String, View>();
		map.put("layout", this.layout);
		map.put("itemsLayout", this.itemsLayout);
		return map;
	}
}

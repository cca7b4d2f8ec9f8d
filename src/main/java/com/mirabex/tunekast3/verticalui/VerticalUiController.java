package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.util.ArrayList;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

/**
 * Owns the vertical main list of the main screen (managed object 1): its blocks, adapter, view
 * factory and UI handler. It hands the activity's pause/resume to the blocks, and horizontal drags on the list
 * to the side menu.
 */
@Singleton
public class VerticalUiController implements ObjectManager.ManagedObject {

	/**
	 * Blocks register through registerActivityListener to follow the main screen's pause and
	 * resume. The list is emptied by initialize and dispose, so listeners must register again each
	 * time the list is built.
	 */
	public interface ActivityListener {
		void onResume(Activity activity);

		void onPause(Activity activity);
	}

	@Inject
	private VerticalViewFactory viewFactory;
	@Inject
	@Named("current_master")
	private AtlasCache currentMasterAtlasCache;
	@Inject
	private ChangeMultistationHelper changeMultistationHelper;

	private MainActivity mainActivity;
	private ListView listView;
	private PageMaster pageMaster;
	private int rssHeadlines;
	private HandlerWrapper handlerWrapper;
	private boolean initialized = false;
	private VerticalViewAdapter adapter;
	private ArrayList<ActivityListener> activityListeners = new ArrayList<ActivityListener>();
	/**
	 * True while the current gesture drives the side menu. onDown clears it at every new touch;
	 * the finger going up or a fling ends it.
	 */
	private boolean menuSwipe = false;

	/**
	 * Takes the main screen, its list, page and UI handler from the builder of the main screen's
	 * objects (level 1).
	 */
	@Override
	public void configure(Context context, Object sharedObject) {
		// The shared object must be the builder and the context must be the MainActivity. Anything
		// else fails here with a ClassCastException.
		ObjectManagerHelper.Builder builder = (ObjectManagerHelper.Builder) sharedObject;
		mainActivity = (MainActivity) context;
		listView = builder.getListView();
		pageMaster = builder.getPageMaster();
		rssHeadlines = builder.getRssHeadlines();
		handlerWrapper = builder.getHandlerWrapper();
	}

	/**
	 * Builds the blocks of the page (the current-master block when the page has a poll address,
	 * the RSS headlines when it has a feed, its cells when it has some), shows them in the list and starts loading them.
	 */
	@Override
	public void initialize(Context context, int level) {
		// Cleared first, so a second initialize does not keep listeners from the previous build.
		activityListeners.clear();
		RoboInjector injector = RoboGuice.getInjector(mainActivity);
		ArrayList<BlockItem> blocks = new ArrayList<BlockItem>();
		// The order of these checks is the order of the blocks in the list: current master, RSS,
		// then cells.
		if (!TextUtils.isEmpty(pageMaster.getLayoutPollUrl())) {
			blocks.add(injector.getInstance(CurrentMasterBlock.class));
		}
		if (!TextUtils.isEmpty(pageMaster.getRssUrl())) {
			RssBlock rssBlock = injector.getInstance(RssBlock.class);
			rssBlock.setMaxItems(rssHeadlines);
			blocks.add(rssBlock);
		}
		if (!pageMaster.getCellItems().isEmpty()) {
			blocks.add(injector.getInstance(CellsBlock.class));
		}
		// Every block gets its page and activity before the adapter is built, because the adapter
		// counts their rows in its constructor.
		for (BlockItem block : blocks) {
			block.setPage(pageMaster);
			block.initialize(mainActivity);
		}
		adapter = new VerticalViewAdapter(viewFactory, blocks);
		listView.setAdapter(adapter);
		// Loading starts only once the adapter is attached to the list.
		for (BlockItem block : blocks) {
			block.updateContent(handlerWrapper);
		}
		initialized = true;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Detaches the list; late block updates go to the main screen's handler, which drops them
	 * once the screen is cleaned.
	 */
	@Override
	public void dispose() {
		// The adapter field is kept, so getAdapter() still returns it after dispose.
		initialized = false;
		activityListeners.clear();
		listView.setAdapter(null);
	}

	@Override
	public int getName() {
		return 1;
	}

	public void registerActivityListener(ActivityListener listener) {
		activityListeners.add(listener);
	}

	/**
	 * Listeners are called in registration order. A listener that registers another during this
	 * call changes the list while it is being iterated, and the ArrayList iterator throws
	 * ConcurrentModificationException.
	 */
	public void onResumeActivity(MainActivity activity) {
		for (ActivityListener listener : activityListeners) {
			listener.onResume(activity);
		}
	}

	public void onPauseActivity(MainActivity activity) {
		for (ActivityListener listener : activityListeners) {
			listener.onPause(activity);
		}
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public AtlasCache getCurrentMasterAtlasCache() {
		return currentMasterAtlasCache;
	}

	public VerticalViewFactory getViewFactory() {
		return viewFactory;
	}

	public HandlerWrapper getHandler() {
		return handlerWrapper;
	}

	public VerticalViewAdapter getAdapter() {
		return adapter;
	}

	public ChangeMultistationHelper getChangeMultistationHelper() {
		return changeMultistationHelper;
	}

	/**
	 * Clears a reused row's image so the previous item's image does not show while the new one
	 * loads.
	 */
	public void refreshImageBackground(ImageView imageView) {
		imageView.setImageDrawable(null);
		imageView.setTag(null);
	}

	/**
	 * Ends a menu drag when the finger goes up: the menu settles open or closed.
	 */
	public boolean checkUpPressedAction(MotionEvent event) {
		int action = event.getActionMasked();
		// ACTION_CANCEL counts as an up, so an interrupted drag does not leave the menu between
		// open and closed. It is completed with no fling velocity.
		if (menuSwipe && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			menuSwipe = false;
			getMenuController().completeSwipe(0);
			return true;
		}
		return false;
	}

	public GestureDetector.OnGestureListener getGestureDetectorListener() {
		// Returns null when there is no activity or no menu controller, so no detector gets a
		// listener. The listener itself assumes both exist.
		return mainActivity != null && getMenuController() != null ? gestureListener : null;
	}

	private MenuController getMenuController() {
		return mainActivity.getMenuController();
	}

	/**
	 * A mostly horizontal drag moves the side menu with the finger; a fling settles it in the
	 * fling's direction.
	 */
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Each new touch starts as a list scroll; returning false leaves the down event to the
			// list.
			menuSwipe = false;
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// The menu takes over only when the step is more than twice as wide as it is tall. For
			// example, dx 10 with dy 4 (10 > 8) moves the menu, but dx 10 with dy 6 does not. Once
			// the menu has taken over, every later step of the gesture goes to it, whatever the
			// direction.
			if (menuSwipe || Math.abs(distanceX) > Math.abs(distanceY) * 2) {
				menuSwipe = true;
				// distanceX is the previous x minus the current x, so a drag to the right gives a
				// negative value.
				getMenuController().updateSwipe(distanceX);
				return true;
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (menuSwipe) {
				menuSwipe = false;
				// Velocity is truncated to whole pixels per second; its sign gives the direction
				// the menu settles in.
				getMenuController().completeSwipe((int) velocityX);
				return true;
			}
			return false;
		}
	};
}

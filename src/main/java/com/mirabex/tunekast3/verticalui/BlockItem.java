package com.mirabex.tunekast3.verticalui;

import android.content.Context;

import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.ArrayList;

/**
 * A block (section) of the vertical main list. It splits into rows (BlockLines), creates their
 * views, and shows a loading view in them until its content is complete.
 */
public abstract class BlockItem {

	/**
	 * Null until initialize is called.
	 */
	protected Context context;
	protected PageMaster page;

	public void setPage(PageMaster page) {
		this.page = page;
	}

	public void initialize(Context context) {
		this.context = context;
	}

	public abstract boolean isComplete();

	public abstract int getType();

	/**
	 * The row view type; by default the block's type.
	 */
	public int getViewType(BlockLine blockPosition) {
		return getType();
	}

	public abstract VerticalItemView createView(VerticalViewFactory factory, BlockLine blockPosition);

	protected abstract void setupCompleteView(BlockLine blockPosition, VerticalItemView view);

	protected abstract void setupLoadingView(BlockLine blockPosition, VerticalItemView view);

	/**
	 * Fills a row view with the block's content, or with the loading view while it is not complete.
	 */
	public void setupView(BlockLine blockPosition, VerticalItemView view) {
		// Decided on every call, so a row set up while loading shows the content once it is set up
		// again after isComplete turns true.
		if (isComplete()) {
			setupCompleteView(blockPosition, view);
		} else {
			setupLoadingView(blockPosition, view);
		}
	}

	/**
	 * Loads (or reloads) the block's content; the block refreshes the list when it has arrived.
	 */
	public abstract void updateContent(HandlerWrapper uiHandler);

	/**
	 * The number of rows; one by default.
	 */
	protected int getLineCount() {
		return 1;
	}

	public ArrayList<BlockLine> createBlockPositions(UiCalculations uiCalculations) {
		ArrayList<BlockLine> lines = new ArrayList<BlockLine>();
		// Rows get indexes 0 to count - 1, which subclasses use to find their items; a count of 0
		// gives no rows.
		for (int i = 0; i < getLineCount(); i++) {
			lines.add(new BlockLine(this, i));
		}
		return lines;
	}

	/**
	 * The full screen width by default.
	 */
	protected int getNearlyWidth(UiCalculations uiCalculations) {
		return uiCalculations.getScreenWidth();
	}

	/**
	 * Rows are square by default: as high as the screen is wide.
	 */
	protected int getNearlyHeight(UiCalculations uiCalculations) {
		return uiCalculations.getScreenWidth();
	}
}

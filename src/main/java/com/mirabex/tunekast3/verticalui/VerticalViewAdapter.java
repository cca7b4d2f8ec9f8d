package com.mirabex.tunekast3.verticalui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of all blocks of the vertical main list. The rows are counted again on every
 * notifyDataSetChanged, since a block's row count changes when its content arrives.
 */
public class VerticalViewAdapter extends BaseAdapter {

	private VerticalViewFactory factory;
	private List<BlockItem> blocks;
	/**
	 * Rows of all blocks, in block order, rebuilt from the blocks whenever the data changes.
	 */
	private ArrayList<BlockLine> lines = new ArrayList<BlockLine>();

	public VerticalViewAdapter(VerticalViewFactory factory, List<BlockItem> blocks) {
		this.factory = factory;
		this.blocks = blocks;
		createLines();
	}

	/**
	 * Turns off the drawing caches of a row and all its children (smoother scrolling of large
	 * images).
	 */
	public static void disableDrawingCaches(View view) {
		view.setDrawingCacheEnabled(false);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				disableDrawingCaches(group.getChildAt(i));
			}
		}
	}

	private void createLines() {
		lines.clear();
		for (BlockItem block : blocks) {
			lines.addAll(block.createBlockPositions(factory.getUiCalculations()));
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Recounted before the base class notifies, so the list reads the new count.
		createLines();
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return lines.size();
	}

	@Override
	public Object getItem(int position) {
		return lines.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever a block above changes its row count.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Every view type a block returns must lie from 0 to BlockTypes.COUNT - 1, as ListView
		// requires.
		return BlockTypes.COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		BlockLine line = lines.get(position);
		return line.getBlock().getViewType(line);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BlockLine line = lines.get(position);
		VerticalItemView view;
		if (convertView != null) {
			// ListView only hands back a view of this row's view type, so the cast and setupView
			// can rely on the same kind of view.
			view = (VerticalItemView) convertView;
			view.clearBlockData();
		} else {
			view = line.getBlock().createView(factory, line);
			// Caches are turned off only when a row is created; a recycled row keeps that setting.
			disableDrawingCaches(view);
		}
		line.getBlock().setupView(line, view);
		return view;
	}
}

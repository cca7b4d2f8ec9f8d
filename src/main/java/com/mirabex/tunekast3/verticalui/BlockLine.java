package com.mirabex.tunekast3.verticalui;

/**
 * One row of the vertical main list: its block, its index inside the block, and whether it is the
 * block's first row.
 */
public class BlockLine {

	private BlockItem block;
	private int index;
	/**
	 * False until setBlockStart; the rows from createBlockPositions all start false.
	 */
	private boolean blockStart = false;

	public BlockLine(BlockItem block, int index) {
		this.block = block;
		this.index = index;
	}

	public BlockItem getBlock() {
		return block;
	}

	public int getIndex() {
		return index;
	}

	public void setBlockStart(boolean blockStart) {
		this.blockStart = blockStart;
	}
}

/*
 * Holds two values of any types, each fixed at construction and returned unchanged by its getter.
 */
package com.mirabex.tunekast3.utils;

import java.io.Serializable;

/**
 * Two values kept together.
 */
public class Pair<L, R> implements Serializable {

	/**
	 * Serializing a pair works only when both values are serializable too.
	 */
	private final L leftValue;
	private final R rightValue;

	public Pair(L leftValue, R rightValue) {
		this.leftValue = leftValue;
		this.rightValue = rightValue;
	}

	public L getLeftValue() {
		return leftValue;
	}

	public R getRightValue() {
		return rightValue;
	}
}

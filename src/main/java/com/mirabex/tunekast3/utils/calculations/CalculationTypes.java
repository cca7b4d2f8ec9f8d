package com.mirabex.tunekast3.utils.calculations;

/**
 * Which size UiCalculations.get computes for a view.
 */
public enum CalculationTypes {
	/**
	 * get computes both sizes of a rule and returns the one selected here.
	 */
	Width,
	Height
}

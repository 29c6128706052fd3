package com.eg;

public class EgLangInfo {

	/**
	 * @throws NumberFormatException when the text is not a number
	 */
	public static double getDoubleValue(String value) {
		// Surrounding spaces are allowed, and a null value throws NullPointerException.
		return Double.parseDouble(value.trim());
	}
}

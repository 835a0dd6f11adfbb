package com.brivaria.tools;

import java.text.Normalizer;

/**
 * String helpers.
 */
public class StringTools {

	/**
	 * Strips accents and other diacritics ("Ángel Muñoz" gives "Angel Munoz"), so that searches
	 * can ignore them. Letters without a diacritic are left as they are.
	 */
	public static String quitarTilde(String text) {
		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
		String stripped = decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
		return Normalizer.normalize(stripped, Normalizer.Form.NFC);
	}
}

package com.gardenex.utils;

import java.text.Normalizer;

public class StringUtils {

	/**
	 * Strips diacritics, e.g. "Deník Žďár" gives "Denik Zdar".
	 */
	public static String unaccent(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

}

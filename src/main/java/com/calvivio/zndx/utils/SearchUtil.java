/*
 * Tests whether search occurs in full, ignoring case, and a null or empty search always matches.
 */
package com.calvivio.zndx.utils;

public class SearchUtil {
	public static boolean isSearched(String search, String full) {
		boolean ismatch = false;
		if (search == null || search.length() == 0) {
			ismatch = true;
		} else {
			int index = full.toLowerCase().indexOf(search.toLowerCase());
			// Only the first occurrence counts, and it matches only if that char in full is not a
			// lowercase ASCII letter. So "b" matches in "aBc" but not in "abc".
			if (index >= 0) {
				char c = full.charAt(index);
				if (c < 'a' || c > 'z') {
					ismatch = true;
				}
			}
		}
		return ismatch;
	}
}

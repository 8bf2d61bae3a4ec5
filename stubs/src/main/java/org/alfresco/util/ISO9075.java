/*
 * Stand-in for the content repository client library: ISO 9075 escaping of names for PATH
 * queries. A character that cannot stand in an XML name without colon (NCName), or cannot start
 * one when it comes first, is written as _xHHHH_ (_xHHHHHH_ above U+FFFF); so is an underscore
 * followed by 'x', so that decoding is exact.
 */
package org.alfresco.util;

public final class ISO9075 {

	private ISO9075() {
	}

	public static String encode(String name) {
		StringBuilder encoded = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); ) {
			int c = name.codePointAt(i);
			boolean plain = i == 0 ? isNameStart(c) : isNameChar(c);
			if (c == '_' && name.startsWith("x", i + 1)) {
				plain = false;
			}
			if (plain) {
				encoded.appendCodePoint(c);
			}
			else {
				encoded.append(String.format(c > 0xFFFF ? "_x%06X_" : "_x%04X_", c));
			}
			i += Character.charCount(c);
		}
		return encoded.toString();
	}

	public static String decode(String encoded) {
		StringBuilder name = new StringBuilder(encoded.length());
		for (int i = 0; i < encoded.length(); ) {
			int digits = escapeDigits(encoded, i);
			if (digits > 0) {
				name.appendCodePoint(Integer.parseInt(encoded.substring(i + 2, i + 2 + digits), 16));
				i += digits + 3;
			}
			else {
				name.append(encoded.charAt(i++));
			}
		}
		return name.toString();
	}

	/**
	 * @return the number of hex digits (4 or 6) of an escape _xHHHH_ starting at index, else 0
	 */
	private static int escapeDigits(String s, int index) {
		if (!s.startsWith("_x", index)) {
			return 0;
		}
		for (int digits = 4; digits <= 6; digits += 2) {
			int end = index + 2 + digits;
			if (end < s.length() && s.charAt(end) == '_' && s.substring(index + 2, end).matches("[0-9A-Fa-f]+")) {
				return digits;
			}
		}
		return 0;
	}

	private static boolean isNameStart(int c) {
		return c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= 0xC0 && c <= 0xD6)
				|| (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D)
				|| (c >= 0x37F && c <= 0x1FFF) || (c >= 0x200C && c <= 0x200D) || (c >= 0x2070 && c <= 0x218F)
				|| (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF) || (c >= 0xF900 && c <= 0xFDCF)
				|| (c >= 0xFDF0 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0xEFFFF);
	}

	private static boolean isNameChar(int c) {
		return isNameStart(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
				|| (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
	}
}

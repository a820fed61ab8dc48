/*
 * Static helpers shared by the form code. They draw with a fixed RGB palette, print numbered
 * errors through FM.print, and parse numbers, colours and "WxH" sizes without throwing. Failure is
 * reported as -1, null or Integer.MIN_VALUE. Other helpers do plain string search and
 * replace, percent-encoding, and resolution of "../" prefixes against a base path.
 */
package unnamed;

import survol.FM.FM;

public class Util {
	/**
	 * Each row is an RGB triple selected by colour id. drawBorder always uses id 4, and
	 * setContrastColor chooses between ids 0 and 3.
	 */
	public static int[][] palette = { { 0, 0, 0 }, { 0x33, 0x33, 0x33 }, { 0xbb, 0xbb, 0xbb }, { 0xf7, 0xf7, 0xf7 }, { 0xcc, 0x66, 0 }, { 0xee, 0xee, 0xee }, { 0x66, 0x66, 0x66 } };

	public static void setColor(Object g, int[] color) {
		Gfx.setColor(g, color[0], color[1], color[2]);
	}
	public static void setColor(Object g, int colorId) {
		setColor(g, palette[colorId]);
	}
	public static void setContrastColor(Object g, int colorId) {
		int[] c = palette[colorId];
		// A channel sum above 384 counts as light and gets black (id 0); otherwise id 3. Example:
		// id 2 sums to 561, so it gets id 0.
		setColor(g, c[0] + c[1] + c[2] > 384 ? 0 : 3);
	}
	public static void drawBorder(Object g, int y1, int y2, int x1, int x2) {
		setColor(g, 4);
		// Each edge starts and ends one pixel in, leaving the corners open so the border looks
		// rounded.
		Gfx.drawLine(g, x1 + 1, y1, x2 - 1, y1);
		Gfx.drawLine(g, x1 + 1, y2, x2 - 1, y2);
		Gfx.drawLine(g, x1, y1 + 1, x1, y2 - 1);
		Gfx.drawLine(g, x2, y1 + 1, x2, y2 - 1);
		// wider screens get a second, outer border
		if (HtmlFormCanvas.viewWidth >= 150) {
			Gfx.drawLine(g, x1 + 2, y1 - 1, x2 - 2, y1 - 1);
			Gfx.drawLine(g, x1 + 2, y2 + 1, x2 - 2, y2 + 1);
			Gfx.drawLine(g, x1 - 1, y1 + 2, x1 - 1, y2 - 1);
			Gfx.drawLine(g, x2 + 1, y1 + 2, x2 + 1, y2 - 1);
		}
	}
	private static void logError(String code, String message) {
		if (message == null) {
			message = "?";
		}
		// The printed form is "DE=code: message", and a null message is printed as "?".
		FM.print(new StringBuffer().append("DE=").append(code).append(": ").append(message).toString());
	}
	public static void logError(int code, String message) {
		logError(String.valueOf(code), message);
	}
	public static void logError(int code) {
		logError(code, null);
	}
	/**
	 * The condition is returned unchanged. Only a false condition prints "FA=code".
	 */
	public static boolean checkCondition(boolean condition, int code) {
		if (condition) {
			return true;
		}
		FM.print(new StringBuffer().append("FA=").append(code).toString());
		return false;
	}
	private static int digitValue(char ch, int radix) {
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		}
		if (radix > 10) {
			if (ch >= 'A' && ch <= 'F') {
				return (ch - 'A') + 10;
			}
			if (ch >= 'a' && ch <= 'f') {
				return (ch - 'a') + 10;
			}
		}
		return -1;
	}
	/**
	 * Digits are read right to left, from end (or from the string's end when end is negative) down
	 * to pos, multiplying factor by radix at each step. Any non-digit makes the result -1, and an
	 * empty range gives 0. Example: "1F" in radix 16 is 15*1 + 1*16 = 31.
	 */
	private static int parseUnsigned(String text, int pos, int end, int radix) {
		int result = 0;
		int factor = 1;
		int digit = -1;
		for (int i = end < 0 ? text.length() : end; i > pos; factor *= radix) {
			i--;
			digit = digitValue(text.charAt(i), radix);
			if (digit == -1) {
				return digit;
			}
			result += factor * digit;
		}
		return result;
	}
	// a leading 'x' selects hexadecimal
	private static int parseNumber(String text, int pos, int end) {
		if (text.charAt(pos) == 'x') {
			pos++;
			return parseUnsigned(text, pos, end, 16);
		} else {
			return parseUnsigned(text, pos, end, 10);
		}
	}
	public static int parseIntRange(String text, int pos, int end) {
		// A leading '-' negates the value. Any invalid digit gives Integer.MIN_VALUE, which callers
		// test as the failure marker. Examples: "-12" gives -12, and "1a" gives Integer.MIN_VALUE
		// because 'a' is not a decimal digit.
		boolean negative = text.charAt(pos) == '-';
		if (negative) {
			pos++;
		}
		int result = parseNumber(text, pos, end);
		if (result < 0) {
			result = Integer.MIN_VALUE;
		} else if (negative) {
			result = 0 - result;
		}
		return result;
	}
	public static int parseInt(String text) {
		if (text == null) {
			return Integer.MIN_VALUE;
		} else {
			return parseIntRange(text, 0, text.length());
		}
	}
	/**
	 * Bytes are taken from the low end into out[2], out[1], out[0], so 0xCC6600 gives {0xcc, 0x66,
	 * 0}.
	 */
	public static void unpackRgb(int value, int[] out) {
		int i = 2;
		do {
			if (i < 0) {
				return;
			}
			out[i] = value & 0xff;
			value >>= 8;
			i--;
		} while (true);
	}
	public static int[] parseColor(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		// Because parsing goes through parseInt, hex colours need the 'x' prefix: "xCC6600" gives
		// {204, 102, 0}.
		int value = parseInt(text);
		if (value == Integer.MIN_VALUE) {
			return null;
		}
		int[] result = new int[3];
		unpackRgb(value, result);
		return result;
	}
	// reads "WIDTHxHEIGHT" from a name like "name_WIDTHxHEIGHT.ext"
	public static boolean parseSize(String text, int[] out) {
		// Example: "icon_16x24.png" gives out {16, 24}. The method fails when '_' is missing or
		// first, when no 'x' follows it, when no '.' follows the 'x', or when either number is not
		// positive. out[0] is already written if only the height fails.
		int i = text.lastIndexOf('_');
		if (0 >= i) {
			return false;
		}
		int xpos = text.indexOf("x", i);
		if (i >= xpos) {
			return false;
		}
		int dotpos = text.indexOf(".", xpos);
		if (xpos >= dotpos) {
			return false;
		}
		i++;
		if (0 >= (out[0] = parseNumber(text, i, xpos))) {
			return false;
		}
		xpos++;
		if (0 >= (out[1] = parseNumber(text, xpos, dotpos))) {
			return false;
		} else {
			return true;
		}
	}
	public static int indexOfSlash(String text, int off) {
		if (text == null) {
			return -1;
		}
		int len = text.length();
		if (off >= len) {
			return -1;
		}
		// A positive off cuts that many characters from the end before searching, so off 1 ignores
		// a trailing slash: "a/b/" gives 1.
		if (off > 0) {
			text = text.substring(0, len - off);
		}
		return lastIndexOfChar(text, '/');
	}
	/**
	 * This is a direct character-by-character scan starting at from. It returns -1 when the needle
	 * does not fit or is not found.
	 */
	public static int indexOfFrom(String text, String needle, int from) {
		if (text == null || needle == null) {
			return -1;
		}
		int needleLen = needle.length();
		int limit = text.length() - needleLen;
		int i = from;
		loop: do {
			if (i > limit) {
				break;
			}
			int j = 0;
			do {
				if (j >= needleLen) {
					break loop;
				}
				if (text.charAt(i + j) != needle.charAt(j)) {
					break;
				}
				j++;
			} while (true);
			i++;
		} while (true);
		if (i > limit) {
			return -1;
		} else {
			return i;
		}
	}
	public static int lastIndexOf(String text, String needle) {
		if (text == null || needle == null) {
			return -1;
		}
		int result = -1;
		int from = 0;
		int found = indexOfFrom(text, needle, from);
		while (-1 < found) {
			result = found;
			// The next search starts one past the last hit, so overlapping matches are counted:
			// "aaa" with "aa" gives 1.
			from = found + 1;
			found = indexOfFrom(text, needle, from);
		}
		return result;
	}
	public static int lastIndexOfChar(String text, char ch) {
		if (text == null) {
			return -1;
		}
		int i = text.length();
		do {
			if (--i < 0) {
				break;
			}
			if (text.charAt(i) == ch) {
				break;
			}
		} while (true);
		if (i < 0) {
			return -1;
		} else {
			return i;
		}
	}
	public static String replace(String text, String needle, String replacement, boolean onceOnly) {
		StringBuffer buf = null;
		int offset = 0;
		int needleLen = needle.length();
		int i = text.indexOf(needle);
		// When the needle is absent, the same string object is returned unchanged.
		if (0 > i) {
			return text;
		}
		do {
			if (buf == null) {
				buf = new StringBuffer(text.length() + 40);
			}
			buf.append(text.substring(offset, i)).append(replacement);
			offset = i + needleLen;
			if (onceOnly) {
				break;
			}
			if (-1 >= (i = text.indexOf(needle, offset))) {
				break;
			}
		} while (true);
		buf.append(text.substring(offset));
		return buf.toString();
	}
	public static String truncate(String text, int maxLen) {
		if (text == null) {
			return "";
		} else {
			return text.length() > maxLen ? text.substring(0, maxLen) : text;
		}
	}
	private static char hexDigit(int n) {
		return "0123456789ABCDEF".charAt(n & 0xf);
	}
	public static String escapeChar(char ch, char prefix) {
		char[] buf;
		if (ch >= 256) {
			// Characters at or above 256 get four uppercase hex digits; the rest get two. A space
			// becomes "%20".
			buf = new char[] { prefix, hexDigit(ch >> 12), hexDigit(ch >> 8), hexDigit(ch >> 4), hexDigit(ch) };
		} else {
			buf = new char[] { prefix, hexDigit(ch >> 4), hexDigit(ch) };
		}
		return new String(buf);
	}
	// characters above U+00FF are dropped
	public static String urlEncode(String text) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Printable ASCII passes through unchanged except space and the listed punctuation,
			// which are escaped with '%'.
			if (ch > ' ' && ch <= '~' && "%&'*+,./<=>?".indexOf(ch) < 0) {
				buf.append(ch);
				continue;
			}
			if (ch < 256) {
				buf.append(escapeChar(ch, '%'));
			}
		}
		return buf.toString();
	}
	public static int indexOfString(String[] arr, String item) {
		int i = arr.length;
		// The search runs from the end, so the index of the last equal element is returned, or -1
		// when none matches.
		do {
			if (--i < 0) {
				break;
			}
			if (arr[i].equals(item)) {
				break;
			}
		} while (true);
		return i;
	}
	// strips each leading "../" from url by cutting one directory off originBase
	public static String resolveRelative(String originBase, String url) {
		String origin = originBase;
		int i;
		// The loop stops once url no longer starts with "../" or origin has no slash before its
		// final character. Example: "a/b/c/" with "../x" gives "a/b/x".
		while (0 == indexOfFrom(url, "../", 0) && -1 < (i = indexOfSlash(origin, 1))) {
			url = url.substring(3, url.length());
			origin = origin.substring(0, i + 1);
		}
		return new StringBuffer().append(origin).append(url).toString();
	}
}

/*
 * Reads the options of one config section into static fields. Single-character tags are tested for
 * anywhere in the text, and numbered tags such as h(4) are parsed up to their closing parenthesis.
 * matchIndex is shared: readNumber searches from it and leaves it at the consumed ), so repeated
 * calls walk successive entries of the same key.
 */
package unnamed;

public class ConfigReader {
	public static int rangeLimit = 0;
	public static boolean rangeNegative = false;
	public static boolean starEnabled;
	public static boolean queryEnabled;
	public static boolean pEnabled;
	public static boolean sEnabled;
	public static boolean mEnabled;
	public static boolean mChanged;
	public static int[] keyCodes = new int[2];
	public static String ownerSuffix = null;

	public static String config;
	public static int matchIndex;
	public static String key;

	private static boolean hasTag(String tag) {
		return -1 < (matchIndex = config.indexOf(tag));
	}

	/**
	 * Takes everything between a two-character tag and the next ), so P(ab) gives ab.
	 */
	private static String readTagArg(String tag) {
		if (hasTag(tag)) {
			int end = config.indexOf(")", matchIndex);
			if (0 < end) {
				return config.substring(matchIndex+2, end);
			}
		}
		return null;
	}

	private static int readNumber() {
		int ret = 0;
		if (matchIndex >= 0) {
			int start = config.indexOf(key, matchIndex);
			if (-1 < start) {
				if (-1 < (matchIndex = config.indexOf(")", start))) {
					ret = Util.parseIntRange(config, start+2, matchIndex);
				}
			}
		}
		return ret;
	}

	/**
	 * The search restarts at the beginning. A 0 value or a missing tag yields defaultValue, so
	 * r(0) gives 6.
	 */
	private static int readNumberTag(String label, int defaultValue) {
		key = label;
		matchIndex = 0;
		int ret = readNumber();
		if (ret == 0) {
			ret = defaultValue;
		}
		return ret;
	}

	public static void load(String section, String config) {
		if (config == null) return;
		ConfigReader.config = config;
		Navigator.rootPage.setAttribute(section, config);
		if (section.equals("oem")) {
			queryEnabled = hasTag("?");
			starEnabled = hasTag("*");
			String node = readTagArg("P(");
			if (node != null) {
				ConfigReader.ownerSuffix = ":"+node;
			}
			sEnabled = hasTag("s");
			// mChanged is true when an m follows the position of the s match, or when s is absent
			// and m is present.
			int mIndex = matchIndex;
			mEnabled = hasTag("m");
			mChanged  = mIndex < matchIndex;
			pEnabled = hasTag("p");
			InputField.charMode = hasTag("f");
			AppScreen.memoryThreshold = readNumberTag("h(", 4);
			rangeLimit = readNumberTag("r(", 6);
			if (rangeLimit < 0) {
				rangeLimit = -rangeLimit;
				rangeNegative = true;
			}
		} else if (section.equals("app")) {
			int c = readNumberTag("C(", 0);
			// c >> 24 selects the palette slot that c is unpacked into. The loop ends at a 0 value
			// or when no further C( follows.
			while (c > 0) {
				Util.unpackRgb(c, Util.palette[c >> 24]);
				c = readNumber();
			}
			AppScreen.oomLimit = readNumberTag("o(", 0);
			if (AppScreen.oomLimit > 1) {
				AppScreen.oomCountdown = 1;
			}
			HtmlFormCanvas.headerHeight = readNumberTag("H(", 0);
			Navigator.cursorWidth = readNumberTag("x(", 10);
			Navigator.cursorHeight = readNumberTag("y(", 10);
		} else if (section.equals("oemkey")) {
			keyCodes[0] = readNumberTag("S(", 0);
			keyCodes[1] = readNumberTag("M(", 0);
		}
	}
}

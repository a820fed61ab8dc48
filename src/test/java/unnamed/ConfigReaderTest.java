/*
 * Checks ConfigReader.load for the oem and app keys. Their values are strings of short option
 * codes, some with an argument in parentheses. load writes static fields in ConfigReader,
 * AppScreen, InputField, Util and Navigator, so restore puts them back after each test and the
 * other tests are not affected.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigReaderTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @After
    public void restore() {
        // The default option strings are loaded first, then the remaining fields are reset
        // directly.
        ConfigReader.load("oem", "pm");
        ConfigReader.load("app", "o(3)");
        ConfigReader.rangeNegative = false;
        ConfigReader.ownerSuffix = null;
        Util.palette[1] = new int[] {0x33, 0x33, 0x33};
        Navigator.cursorWidth = Navigator.cursorHeight = 10;
    }

    @Test
    public void oemFlagsAndNumbers() {
        // One string sets several flags at once; the arguments give the owner suffix with a colon
        // in front, memoryThreshold 7, and from r(-3) a rangeLimit of 3 with rangeNegative set.
        ConfigReader.load("oem", "s?P(n1)mh(7)r(-3)f");
        assertTrue(ConfigReader.sEnabled && ConfigReader.queryEnabled && ConfigReader.mEnabled);
        assertTrue(ConfigReader.mChanged);
        assertFalse(ConfigReader.pEnabled || ConfigReader.starEnabled);
        assertTrue(InputField.charMode);
        assertEquals(":n1", ConfigReader.ownerSuffix);
        assertEquals(7, AppScreen.memoryThreshold);
        assertEquals(3, ConfigReader.rangeLimit);
        assertTrue(ConfigReader.rangeNegative);
        // A second load replaces the first: the memory threshold and range limit fall back to 4
        // and 6, and the raw string is kept as the root page's oem attribute.
        ConfigReader.load("oem", "ms");
        assertFalse(ConfigReader.mChanged);
        assertEquals(4, AppScreen.memoryThreshold);
        assertEquals(6, ConfigReader.rangeLimit);
        assertEquals("ms", Navigator.rootPage.getAttribute("oem"));
    }

    @Test
    public void appColoursAndSizes() {
        // C(x1ff8000) sets palette entry 1 to ff, 80, 00, and x and y set the cursor width and
        // height.
        ConfigReader.load("app", "C(x1ff8000)x(12)y(8)C(x0)");
        assertArrayEquals(new int[] {0xff, 0x80, 0}, Util.palette[1]);
        assertEquals(12, Navigator.cursorWidth);
        assertEquals(8, Navigator.cursorHeight);
        assertEquals(0, AppScreen.oomLimit);
    }
}

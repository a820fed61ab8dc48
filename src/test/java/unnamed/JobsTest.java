/*
 * End-to-end tests that drive the running program in the emulator, one job per test: the startup
 * state, page rendering and focus keys, template expansion, command chains, the debug keys on the
 * menu, record persistence, and low-memory handling. Before each test the program returns to the
 * home page. Tests read and change static state in AppScreen, ConfigReader, FM and Navigator, and
 * several restore what they change so later tests see the startup values.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import survol.FM.FM;

/** One test a job, through the program as it runs in the emulator. */
public class JobsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void home() {
        Emulator.home();
    }

    private static HtmlFormCanvas page() {
        // The current page must be a PageFrame here, or the cast throws.
        return ((PageFrame) AppScreen.currentPage()).page;
    }

    @Test
    public void startsOnHomePageWithSettingsAndStartDocument() {
        // Slot 0 of the page stack holds the navigator bridge, while the page showing is home.
        assertTrue(AppScreen.pageStack[0] instanceof NavigatorBridge);
        assertEquals("home", AppScreen.currentPage().pageName);
        assertTrue(Emulator.text().startsWith("Home FM screen Text "));
        assertEquals("http://localhost:8080/", Navigator.rootPage.getAttribute("fm"));
        assertEquals("u1", FM.getRecord("uid"));
        // The stored uid record becomes the extra query string.
        assertEquals("uid=u1", ByteSource.extraQuery);
        assertEquals("pm", Navigator.rootPage.getAttribute("oem"));
        assertTrue(ConfigReader.pEnabled && ConfigReader.mEnabled);
        assertEquals(-7, ConfigReader.keyCodes[1]);
    }

    @Test
    public void pageShowsStyledWrappedTextLinksAndKeys() {
        // A command "|name" opens the template of that name; an unknown one shows a "not found"
        // page (see "|nothing" below).
        AppScreen.runCommands("|text");
        HtmlFormCanvas p = page();
        String text = Emulator.text();
        assertTrue(text, text.startsWith("Big bold italic H 2 O x 2 A long paragraph "));
        // Focus starts on the Back link, which carries its own help text.
        MenuEntry back = p.focusedItem();
        assertEquals("Back", back.caption);
        assertEquals("leaves the page", back.helpText);
        MenuEntry img = back;
        while (img != null && !(img instanceof ImageItem)) img = img.next;
        assertEquals(10 + 2, img.width);
        // the paragraph wraps onto the next line
        MenuEntry e = p.firstLine;
        while (!e.caption.startsWith("A long")) e = e.next;
        // The wrapped part sits lower and begins left of where the first line's entry ends.
        assertTrue(e.next.y > e.y && e.next.baseX < e.baseX + e.width);
        Emulator.key(-8, 0);
        assertEquals("home", AppScreen.currentPage().pageName);
        // This key moves focus forward to entry 1, and '1' brings it back to 0.
        Emulator.key(-2, 6);
        assertEquals(1, page().focusIndex);
        Emulator.key('1', 0);
        assertEquals(0, page().focusIndex);
        AppScreen.runCommands("|nothing");
        assertTrue(Emulator.text().startsWith("template nothing not found "));
    }

    @Test
    public void templateTokensExpand() {
        AppScreen.runCommands("|tpl|token two");
        String text = Emulator.text();
        assertTrue(text, text.contains("token 2: token two"));
        assertTrue(text, text.contains("expr: 14 abcd 2147483647"));
        assertTrue(text, text.contains("var: vx"));
        assertTrue(text, text.contains("[0][1][2]"));
        assertTrue(text, text.contains(" if "));
        assertEquals("yes", FM.getRecord("u_seen"));
        assertTrue(FM.getLog().contains("logged from tpl"));
    }

    @Test
    public void commandsPushPopSeekAndChain() throws Exception {
        // "~~" chains commands, so one call opens both pages and the stack depth reaches 3.
        AppScreen.runCommands("|text~~|tpl|x");
        assertEquals(3, AppScreen.stackDepth);
        AppScreen.runCommands("2|POP");
        assertEquals("home", AppScreen.currentPage().pageName);
        // Toggling from home opens "menu_"; from the navigator it opens "menu_FM", and toggling
        // again returns.
        AppScreen.toggleMenu();
        assertEquals("menu_", AppScreen.currentPage().pageName);
        AppScreen.toggleMenu();
        // Each unsupported platform feature only logs "not supported", in order.
        AppScreen.runCommands("|SMS|1|hi~~|PLAY|a.wav~~|PREQ|x");
        String log = FM.getLog();
        assertTrue(log.contains("send SMS not supported playSound() not supported platformRequest() not supported"));
        // DIAL ends in a TextBox screen, and back stays suppressed until the menu is toggled.
        AppScreen.runCommands("|DIAL|5551234|Call");
        Emulator.until(() -> Display.getDisplay(FM.msFM).getCurrent() instanceof TextBox);
        assertTrue(AppScreen.backSuppressed);
        AppScreen.toggleMenu();
        assertFalse(AppScreen.backSuppressed);
        AppScreen.runCommands("|FM");
        assertTrue(AppScreen.currentPage() instanceof NavigatorBridge);
        AppScreen.toggleMenu();
        assertEquals("menu_FM", AppScreen.currentPage().pageName);
        AppScreen.toggleMenu();
        assertTrue(AppScreen.currentPage() instanceof NavigatorBridge);
        AppScreen.runCommands("|SLOG");
        assertTrue(Emulator.text().contains("not supported"));
    }

    private static void keys(String digits) {
        for (int i = 0; i < digits.length(); i++) Emulator.key(digits.charAt(i), 0);
    }

    @Test
    public void debugKeysOnMenu() throws Exception {
        AppScreen.runCommands("|menu_");
        // Flags are saved so they can be restored after the key sequences toggle them.
        boolean query = ConfigReader.queryEnabled, star = ConfigReader.starEnabled, select = ConfigReader.sEnabled;
        keys("11");
        assertEquals(!query, ConfigReader.queryEnabled);
        keys("033");
        assertEquals(!star, ConfigReader.starEnabled);
        keys("0***");
        assertEquals(!select, ConfigReader.sEnabled);
        // "**5" stores the character '5' as key code 0; -6 is written back afterwards.
        keys("**5");
        assertEquals('5', ConfigReader.keyCodes[0]);
        ConfigReader.keyCodes[0] = -6;
        ConfigReader.queryEnabled = query;
        ConfigReader.starEnabled = star;
        ConfigReader.sEnabled = select;
        // "99" posts the log to the logger path, and "77" opens the SLOG page.
        keys("99");
        Emulator.until(() -> Emulator.posts().contains("/logger/index.asp log="));
        keys("77");
        assertEquals("SLOG", AppScreen.currentPage().pageName);
    }

    @Test
    public void recordsKeepRootValues() throws Exception {
        // A root value set under "eve." is written into record 1 of the "pams" store as
        // "name|value|".
        Navigator.rootPage.setEvaluated("eve.u_test", "kept");
        RecordStore rs = RecordStore.openRecordStore("pams", false);
        String stored = new String(rs.getRecord(1));
        rs.closeRecordStore();
        assertTrue(stored, stored.contains("u_test|kept|"));
        // as after a restart: the values come back from the record store
        FM.records.clear();
        FM.recordsLoaded = false;
        assertEquals("kept", FM.getRecord("u_test"));
        // "eve.*" with an empty value clears the root values, so uid is put back for the tests
        // that expect u1.
        Navigator.rootPage.setEvaluated("eve.*", "");
        assertNull(FM.getRecord("u_test"));
        FM.putRecord("uid", "u1");
    }

    @Test
    public void lowMemoryIsLoggedAndPrunes() {
        int crit = FM.iCritFM, warn = FM.iWarnFM;
        // Raising both thresholds makes any free-memory reading count as low; the frames let the
        // program react before the thresholds are restored.
        FM.iCritFM = FM.iWarnFM = Integer.MAX_VALUE / 2;
        FM.getFreeMemory();
        Emulator.frames(130);
        FM.iCritFM = crit;
        FM.iWarnFM = warn;
        assertTrue(FM.getLog(), FM.getLog().contains(" Vs"));
    }

    @Test
    public void outOfMemoryShowsWarningPage() {
        // With the countdown at 1, one out-of-memory error shows warn_oom on the next frame and
        // resets the countdown to 3.
        AppScreen.oomCountdown = 1;
        AppScreen.logError(new OutOfMemoryError(), 1);
        Emulator.frames(1);
        assertEquals("warn_oom", AppScreen.currentPage().pageName);
        assertEquals(3, AppScreen.oomCountdown);
        assertTrue(Emulator.text().startsWith("Memory is low. OK"));
    }
}

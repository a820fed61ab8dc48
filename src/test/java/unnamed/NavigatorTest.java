package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import survol.FM.FM;

/** The FM screen, driven by keys as a user does. */
public class NavigatorTest {
    static Navigator nav;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        nav = AppScreen.navigator;
    }

    // Presses a key with its game action and runs frames until the motion has settled.
    private static void move(int action) throws InterruptedException {
        Emulator.key(-1, action);
        Emulator.until(() -> nav.pendingX == 0 && nav.pendingY == 0 && nav.lastPos % 1000 == 500 && nav.subPos == 0);
    }

    private static String label() {
        return nav.getPage().getLabel();
    }

    @Test
    public void browsesTheFrameTree() throws Exception {
        Emulator.home();
        AppScreen.runCommands("0|POP");
        assertTrue(AppScreen.currentPage() instanceof NavigatorBridge);
        AppScreen.runCommands("|GOTO|\\Inline");
        Emulator.frames(4);
        assertEquals("Inline", label());
        // the right column labels the focused frame's children
        Frame second = nav.getPage().firstChild.nextSibling;
        assertEquals(nav.rightMidX, -1);
        assertTrue(second.transition.centerX > HtmlFormCanvas.viewWidth / 2);
        assertEquals(HtmlFormCanvas.viewWidth / 2, nav.getPage().transition.centerX);

        move(6);
        assertEquals("Server", label());
        // entering a server document: the child under the cursor line
        move(5);
        assertEquals("News", label());
        Emulator.until(() -> nav.getPage().firstChild != null && "Today".equals(nav.getPage().firstChild.getLabel()));
        move(1);
        assertEquals("Picture", label());
        Emulator.until(() -> nav.getPage().transition != null && nav.getPage().transition.halfWidth == 12);
        move(1);
        // up crosses into the cousins
        assertEquals("Third", label());
        move(2);
        assertEquals("Inline", label());
        move(2);
        assertEquals("Inline", label());

        Emulator.key(-5, 8);
        assertEquals("page", AppScreen.currentPage().pageName);
        assertTrue(Emulator.text().startsWith("Inline (0 of 4)"));
        AppScreen.runCommands("|GOTO|\\Server\\Remote\\Beta");
        assertTrue(AppScreen.currentPage() instanceof NavigatorBridge);
        assertEquals("Beta", label());
        AppScreen.runCommands("|SEEK|\\Nowhere");
        assertTrue(FM.getLog().endsWith("DE=2301: \\Nowhere"));
        // a frame without an action is entered on select
        AppScreen.runCommands("|SEEK|\\Inline\\Third");
        Emulator.key(-5, 8);
        Emulator.until(() -> "Deep one".equals(label()));
        Emulator.key(-7, 0);
        assertEquals("menu_FM", AppScreen.currentPage().pageName);
    }
}

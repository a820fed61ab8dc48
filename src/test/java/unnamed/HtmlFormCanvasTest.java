/*
 * Builds HtmlFormCanvas pages from markup strings against the root frame and checks the entries
 * they lay out. It covers wrapping, paragraph spacing, focus movement, access keys and scrolling.
 * The entries form a list from firstLine through next. Each entry carries the position, width and
 * caption that the assertions read.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class HtmlFormCanvasTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static HtmlFormCanvas canvas(String src) {
        return new HtmlFormCanvas(src, Navigator.rootPage, 1);
    }

    @Test
    public void textWrapsAtSpacesAndParagraphsAddSpace() {
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < 30; i++) words.append("word").append(i).append(' ');
        // Thirty words force several wrapped lines, and the paragraph before end must add more
        // than one line's height of space.
        HtmlFormCanvas c = canvas(words + "<img src=\"\" alt=\"a\"/><p/>end");
        int lines = 0;
        for (MenuEntry e = c.firstLine; e != null; e = e.next) {
            assertTrue(e.baseX + e.width <= HtmlFormCanvas.visibleWidth);
            assertFalse(e.caption != null && e.caption.startsWith(" "));
            // A following entry placed lower marks a line break.
            if (e.next != null && e.next.y > e.y) lines++;
        }
        assertTrue(lines > 2);
        MenuEntry end = c.lastLine.prev;
        assertEquals("end", end.caption);
        assertTrue(end.y - end.prev.y > HtmlFormCanvas.perLine);
        // a page without links gets one that leaves it
        assertEquals("|POP", c.focusedItem().link);
    }

    @Test
    public void focusSkipsTextAndFollowsAccessKeys() {
        HtmlFormCanvas c = canvas("t <a act=\"|a\">A</a> t <a act=\"|b\" accesskey=\"5\" hint=\"h\">B</a>");
        // Focus starts on the first link, and focus indexes count links only, so index 1 is B and
        // index 2 is out of range.
        assertEquals("|a", c.focusedItem().link);
        assertTrue(c.setFocus(1, false));
        assertEquals("|b", c.focusedItem().link);
        assertFalse(c.setFocus(2, false));
        c.setFocus(0, false);
        // accesskey 5 focuses B, whose hint attribute becomes its helpText.
        assertTrue(c.focusByAccessKey(5));
        assertEquals("h", c.focusedItem().helpText);
        assertFalse(c.focusByAccessKey(6));
        // Activating returns the link's command and sets FORM to the lone zZ= pair, since the page
        // has no fields.
        assertEquals("|b", c.activate(false));
        assertEquals("zZ=", PageFrame.getVariable("FORM"));
    }

    @Test
    public void longPagesScrollToTheFocus() {
        StringBuffer src = new StringBuffer();
        for (int i = 0; i < 40; i++) src.append("<a act=\"|").append(i).append("\">").append(i).append("</a><br/>");
        HtmlFormCanvas c = canvas(src.toString());
        // Forty lines exceed the view, so the page has room to scroll.
        assertTrue(c.maxScrollY > 0);
        // With true the far link cannot be focused, while false focuses it; activate(true) then
        // gives null until scrollToItem has been called for the focused entry.
        assertFalse(c.setFocus(39, true));
        assertTrue(c.setFocus(39, false));
        assertNull(c.activate(true));
        assertEquals(-1, c.scrollToItem(c.focusedItem(), false));
        assertEquals("|39", c.activate(true));
    }
}

/*
 * Tests Frame trees built in memory under a frame that is not attached to the root. It covers ref
 * handling with delays and codebase, the placeholder child, visible walks across parents, and
 * attribute lookup and inheritance. The deep helper builds the chain of labelled frames these
 * tests start from.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import survol.FM.FM;

public class FrameTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    // A labelled frame four levels down, so that a ref does not load at once
    private static Frame deep(String label) {
        Frame f = new Frame();
        // Each level's label is the given prefix plus its depth, so deep("a") ends at a3 below a0,
        // a1 and a2.
        for (int i = 0; i < 4; i++) {
            Frame child = new Frame();
            child.setAttribute("l", label + i);
            f.addChild(child);
            f = child;
        }
        return f;
    }

    @Test
    public void refDelaysAndCodebase() {
        Frame f = deep("r");
        // without a codebase up to the root, an eve. key is dropped
        assertEquals("1", f.applyAttribute("eve.u_nocb", "1"));
        assertNull(FM.getRecord("u_nocb"));
        f.parent.setAttribute("codebase", "fake:dir/");
        // The ^3 suffix becomes a delay of 3 * 33 * 34 = 3366, and the codebase gains the ref's
        // directory sub/ after the parent's fake:dir/.
        f.applyAttribute("ref", "sub/page.xml^3");
        assertEquals("sub/page.xml", f.getAttribute("ref"));
        assertEquals(3 * 33 * 34, f.request.delay);
        assertEquals("fake:dir/sub/", f.getAttribute("codebase"));
        assertEquals("fake:dir/sub/page.xml", f.resolveUrl(f.request.label));
        assertEquals(0, f.request.state);
        // rPER=5 gives a delay of 5 * 34 = 170, and everything after zZ= is cut from the stored
        // ref; the fm: URL sets the codebase to its own directory.
        f.applyAttribute("ref", "fm:x/list.asp?a=1&rPER=5&zZ=&q=2");
        assertEquals(5 * 34, f.request.delay);
        assertEquals("fm:x/list.asp?a=1&rPER=5&zZ=", f.getAttribute("ref"));
        assertEquals("fm:x/", f.getAttribute("codebase"));
        // a frame that had a request loads the new one at once
        assertEquals(1, f.request.state);
    }

    @Test
    public void placeholderGivesWayToTheFirstRealChild() {
        Frame f = deep("p");
        // A frame with no children gets one visible placeholder child, so ensureChild reports 1.
        assertEquals(1, f.ensureChild(true));
        Frame placeholder = f.firstChild;
        assertTrue(placeholder.isVisible());
        Frame hidden = new Frame();
        hidden.setAttribute("x", "1");
        // A child with only x set leaves the placeholder first; once a child gets a label it
        // becomes the first child, followed by the hidden one.
        f.addChild(hidden);
        assertSame(placeholder, f.firstChild);
        Frame real = new Frame();
        f.addChild(real);
        real.setAttribute("l", "real");
        assertSame(real, f.firstChild);
        assertSame(hidden, real.nextSibling);
        // A match gives its index and no match gives -2; while a request is set, even a known
        // label gives -1, which Navigator.continueSeek treats as a level still loading.
        assertEquals(0, f.indexOfLabel("real"));
        assertEquals(-2, f.indexOfLabel("none"));
        f.request = new DocNode(f, "x", 0);
        assertEquals(-1, f.indexOfLabel("real"));
    }

    @Test
    public void walksCrossIntoCousinsAndScopesWrite() {
        Frame a = deep("a"), b = new Frame();
        b.setAttribute("l", "b");
        // b becomes a sibling of a2, so cousin lies in the next branch and the visible walk
        // crosses from a3 to it.
        a.parent.parent.addChild(b);
        Frame cousin = new Frame();
        cousin.setAttribute("l", "c");
        b.addChild(cousin);
        assertSame(cousin, a.getNextVisible());
        assertSame(a, cousin.getPrevVisible());
        assertEquals("\\\\a0\\a1\\a2\\a3", a.getPath());
        // p.p. climbs from cousin to b and then to a1, and a1's label becomes top.
        cousin.applyAttribute("p.p.l", "top");
        assertEquals("top", a.parent.parent.getLabel());
        // keys starting with '-' are not inherited, other keys are
        a.parent.setAttribute("-own", "1");
        a.parent.setAttribute("own", "2");
        assertNull(a.getAttributeValue("-own"));
        assertEquals("2", a.getAttributeValue("own"));
    }
}

/*
 * Tests the XML tokenizer and the document loader. Tokenizer tests step through nextToken one
 * token at a time, reading the tag name, kind, attributes and text. Loader tests attach a "ref" to
 * a new frame, wait for its request to settle, then check the frame tree that was built and what
 * was logged.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import survol.FM.FM;

public class XmlTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void tokenizerReadsTagsAttributesTextAndEntities() {
        // The text "  t &amp;  u " comes back as "t & u ": the leading blanks are dropped, runs of
        // blanks become one space, and the entity is decoded.
        XmlTokenizer t = new XmlTokenizer(new StringCursor("<?x?><a b=\"1 &lt;2\"><!-- c -->  t &amp;  u <br/></a>"));
        // As traced here, nextToken returns false for the processing instruction, the comment and
        // the text, and true for tags and the end of data.
        assertFalse(t.nextToken());
        assertNull(t.tagName);
        assertTrue(t.nextToken());
        assertEquals("a", t.tagName);
        // Kind 1 is an opening tag, 0 a self-closing one such as br, and -1 a closing tag.
        assertEquals(1, t.tagKind);
        assertEquals("1 <2", t.getAttribute("b"));
        assertFalse(t.nextToken());
        assertFalse(t.nextToken());
        assertEquals("t & u ", t.textValue);
        assertTrue(t.nextToken());
        assertEquals(0, t.tagKind);
        // findTag gives the index of the current tag name in the list, so br is 1.
        assertEquals(1, t.findTag(new String[] {"a", "br"}));
        assertTrue(t.nextToken());
        assertEquals(-1, t.tagKind);
        assertTrue(t.nextToken());
        assertNull(t.tagName);
    }

    @Test
    public void tokenizerStopsOnSyntaxErrorsAndEndOfData() {
        // A syntax error also makes nextToken return true and logs its code: an unquoted value
        // gives DE=1412, "</a/>" gives DE=1410.
        assertTrue(new XmlTokenizer(new StringCursor("<a b=1>")).nextToken());
        assertTrue(FM.getLog().contains("DE=1412"));
        assertTrue(new XmlTokenizer(new StringCursor("</a/>")).nextToken());
        assertTrue(FM.getLog().contains("DE=1410"));
        // Data that ends inside a comment or an attribute ends tokenizing, with no tag name.
        XmlTokenizer t = new XmlTokenizer(new StringCursor("<!-- open "));
        assertTrue(t.nextToken());
        assertNull(t.tagName);
        t = new XmlTokenizer(new StringCursor("<a b=\"open "));
        assertTrue(t.nextToken());
    }

    private static Frame load(String url) throws InterruptedException {
        Frame owner = new Frame();
        owner.setAttribute("l", "owner");
        owner.applyAttribute("ref", url);
        // Request state 1 lasts while loading; the loader tests then expect 2 for a finished
        // request.
        Emulator.until(() -> owner.request.state != 1);
        return owner;
    }

    @Test
    public void loaderBuildsFramesWithTemplatesAndConditions() throws Exception {
        Frame owner = load("fake:doc.xml");
        assertEquals(2, owner.request.state);
        assertEquals("b", owner.getAttribute("base"));
        // The tpl attribute keeps its inner markup as raw text, with the entity still escaped.
        assertEquals("raw <a act=\"|x\">in &amp; out</a> text", owner.getAttribute("tpl"));
        Frame one = owner.firstChild;
        assertEquals("One", one.getLabel());
        assertEquals("Kept", one.firstChild.getLabel());
        assertEquals("Deep", one.firstChild.nextSibling.getLabel());
        assertEquals("Deeper", one.lastChild.firstChild.getLabel());
        // Depth counts from the owner, so Deeper, two levels under One, has depth 3.
        assertEquals(3, one.lastChild.firstChild.depth);
        assertEquals("Two & A", one.nextSibling.getLabel());
        assertNull(one.nextSibling.nextSibling);
    }

    @Test
    public void loaderStopsAtAClosingTagBelowItsStart() throws Exception {
        // The frames read before the bad closing tag stay, and the request body becomes "XML
        // syntax".
        Frame owner = load("fake:bad.xml");
        assertEquals("A", owner.firstChild.getLabel());
        assertNull(owner.firstChild.nextSibling);
        assertEquals("XML syntax", owner.request.body);
        // Busy counter 3 ends where it started after the nameless document, which logs DE=1002.
        int busy = AppScreen.busyCounters[3];
        owner = load("fake:nameless.xml");
        assertEquals(busy, AppScreen.busyCounters[3]);
        assertTrue(FM.getLog().contains("DE=1002"));
    }
}

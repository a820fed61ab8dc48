/*
 * Exercises ByteSource against the emulator and the local server that Emulator.start launches once
 * for the class: bundled fake: resources, malformed URLs, a query posted with a leading bang, and
 * the scan to an element's end tag. Each test opens its sources with ByteSource.open and closes
 * them itself. The assertions read the state field, postBody, location and the FM log.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import survol.FM.FM;

public class ByteSourceTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void bundledResourcesOpenWithOrWithoutSlashAndDecodeUtf8() throws Exception {
        // Neither the query after the name nor the slash after the scheme stops the bundled file
        // from being found.
        ByteSource s = ByteSource.open("fake:/utf8.txt?x=1", 0);
        assertTrue(s instanceof ResourceSource);
        assertEquals(1, s.state);
        assertEquals('c', s.readChar());
        // Positions count bytes: c, a and f take one each, é two, the space one and the euro sign
        // three, so bytes 0 to 9 hold the whole line before its newline.
        assertEquals("caf\u00e9 \u20ac", s.sliceText(0, 9));
        s.close();
        // readString returns the whole file, trailing newline included.
        assertEquals("caf\u00e9 \u20ac\n", new ResourceSource("utf8.txt").readString());
        s = ByteSource.open("fake:missing.txt", 0);
        s.close();
        // A missing bundled file ends in state -1, unlike the -2 of the oversized PNG below.
        assertEquals(-1, s.state);
        // a PNG that fills the buffer may be cut short
        File png = new File(new File(ByteSourceTest.class.getResource("/utf8.txt").toURI()).getParent(), "big.png");
        // The file goes next to utf8.txt in the test classes directory so that the fake: lookup
        // finds it.
        Files.write(png.toPath(), new byte[8192]);
        s = ByteSource.open("fake:big.png", 0);
        s.close();
        assertEquals(-2, s.state);
    }

    @Test
    public void badUrlsGiveEmptySources() {
        // An unknown scheme and a scheme with no base both give state -2, and each logs its own
        // entry; the second logged URL already carries the uid=u1 query.
        assertEquals(-2, ByteSource.open("x:ab", 0).state);
        assertTrue(FM.getLog().endsWith("DE=1501: x:ab"));
        assertEquals(-2, ByteSource.open("nobase:page.xml", 0).state);
        assertTrue(FM.getLog().endsWith("DE=1502: nobase:page.xml?uid=u1"));
        assertEquals("http://localhost:8080/a/b", ByteSource.resolveUrl("fm:a/b", 0));
    }

    @Test
    public void aLeadingBangPostsTheQuery() throws Exception {
        // The bang moves the query into a POST body: the part after the question mark, the extra
        // query and a newline, while location keeps only the path.
        ByteSource s = ByteSource.open("!fm:echo?a=1&b=2", 0);
        assertTrue(s instanceof HttpSource);
        assertEquals("a=1&b=2&uid=u1\n", s.postBody);
        assertEquals("http://localhost:8080/echo", s.location);
        // Waits until the server has recorded the post, then drains the reply with fill.
        Emulator.until(() -> Emulator.posts().contains("/echo a=1&b=2&uid=u1\n"));
        while (s.isOpen()) s.fill();
        s.close();
        assertEquals("<hie>\n<n l=\"a=1\"/>", s.decode(null).substring(0, 18));
        // With extraQuery null a bare URL still posts, with only the newline as body; the finally
        // restores uid=u1, which the other tests expect in their URLs.
        ByteSource.extraQuery = null;
        try {
            s = ByteSource.open("!fm:echo", 0);
        } finally {
            ByteSource.extraQuery = "uid=u1";
        }
        s.close();
        assertEquals("\n", s.postBody);
        assertEquals("http://localhost:8080/echo", s.location);
    }

    @Test
    public void elementTextRunsToItsOwnEndTag() {
        ByteSource s = ByteSource.open("fake:doc.xml", 0);
        XmlTokenizer t = new XmlTokenizer(s);
        while (!"cp".equals(t.tagName)) t.nextToken();
        assertEquals("raw <a act=\"|x\">in &amp; out</a> text", s.readUntilEndTag());
        t.nextToken();
        t.nextToken();
        assertEquals("n", t.tagName);
        // Three bytes before the end of the filled data no end tag remains to be found, so null
        // comes back.
        s.pos = s.filled - 3;
        assertNull(s.readUntilEndTag());
        s.close();
    }
}

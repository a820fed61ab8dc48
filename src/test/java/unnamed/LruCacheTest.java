/*
 * Tests the least-recently-used cache with an entry type that records when it is released,
 * checking eviction order, size counts and how the maximum size steps down on successive calls.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class LruCacheTest {
    /**
     * Marks a release so a test can tell which entries were evicted.
     */
    static class Entry extends CacheEntry {
        boolean released;

        Entry(String id) {
            this.id = id;
        }

        public void release() {
            released = true;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void evictsTheLeastRecentlyUsedDownToLowWater() {
        LruCache cache = new LruCache(4, "t");
        Entry[] e = new Entry[5];
        for (int i = 0; i < 4; i++) cache.add(e[i] = new Entry("e" + i));
        // A successful find moves the entry to the head.
        assertSame(e[0], cache.find("e0"));
        assertSame(e[0], cache.head);
        // The fifth add goes over 4. The least recent, e1 and e2, are released and dropped, while
        // e0 (just found) and e3 stay.
        cache.add(e[4] = new Entry("e4"));
        // over 4: three are kept, the most recent first
        assertEquals(3, cache.cacheSize);
        assertTrue(e[1].released && e[2].released);
        assertFalse(e[0].released || e[3].released);
        assertNull(cache.find("e1"));
        // Removing e0 unlinks it, so e4 becomes the head and the size falls to 2.
        e[0].remove();
        assertSame(e[4], cache.head);
        assertEquals(2, cache.cacheSize);
    }

    @Test
    public void maxSizeShrinksToThreeFifths() {
        LruCache cache = new LruCache(20, "s");
        // Starting from 20, calls return 16, 13, 10 and then hold at 10.
        assertEquals(16, cache.getMaxSize());
        assertEquals(13, cache.getMaxSize());
        assertEquals(10, cache.getMaxSize());
        assertEquals(10, cache.getMaxSize());
    }
}

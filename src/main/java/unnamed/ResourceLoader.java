/*
 * Loads one image per URL on a ListingThread, retries failed attempts after a delay, and turns the
 * finished connection into image data on the first getData call after completion. The constructor
 * starts loading at once. get shares instances through a static LRU cache when caching applies,
 * and an entry that finally fails removes itself from that cache.
 */
package unnamed;

import survol.FM.FM;

public class ResourceLoader extends CacheEntry implements StringListener
{
    public static LruCache cache = new LruCache(5 * FM.highBit - 32, "Lori");

    public Object data;
    /**
     * Holds the width and height parsed from the URL by Util.parseSize, which toString reports.
     */
    public int[] size = new int[2];
    public boolean cacheable;
    public ListingThread loader;
    public int retries;
    public final String toString()
    {
        return "LorI" + size[0] + "x" + size[1];
    }
    public ResourceLoader(String url, boolean onServer)
    {
        id = url;
        cacheable = onServer;
        Util.parseSize(id, size);
        startLoad();
    }
    private final void startLoad()
    {
        // Blocking mode 1 is used for the first four attempts (retries 0 to 3), then mode 0.
        boolean blocking = (retries <= 3);
        loader = new ListingThread(id, cacheable, blocking ? 1 : 0, this);
        if (loader == null) {FM.print("NO LodI!"); onValue("ris"); return;}
        loader.start();
    }
    /**
     * As a StringListener, null restarts loading at once. A three-character reason is retried up
     * to seven times after 5 + 2 * retries, so retries 2 gives 9; while HttpSource.openCount is 1 the attempt
     * is not counted and the wait is 33. Any other failure while data is still null prints a
     * message and drops the entry from its cache.
     */
    public final void onValue(String reason)
    {
        if (reason == null)
        {
            startLoad();
            return;
        }
        if (reason.length() == 3 && ++retries < 8)
        {
            int backoff = 5 + 2 * retries;
            if (HttpSource.openCount == 1)
            {
                --retries;
                backoff = 33;
            }
            new DelayedCall(this, backoff, null);
        }else if (getData() == null){
            FM.print(toString() + " gup " + retries + reason);
            if (mgr != null) remove();
        }
    }
    public final Object getData()
    {
        // The loader is consumed once its status is 0 or more. Status 0 turns its connection into
        // an image, any other status leaves data unchanged; until then the current data, initially
        // null, is returned.
        synchronized (this)
        {
            if (loader != null && loader.status >= 0)
            {
                if (loader.status == 0)
                {
                    data = Gfx.createImageFromData(loader.connection);
                }
                loader = null;
            }
            return data;
        }
    }
    public static ResourceLoader get(String url, boolean onServer)
    {
        ResourceLoader result = null;
        // The cache is used for server resources or when FM.highBit exceeds 9; otherwise every
        // call creates and starts a new loader.
        boolean fromCache = onServer || FM.highBit > 9;
        if (fromCache)
        {
            result = (ResourceLoader) cache.find(url);
            if (result != null) return result;
        }
        result = new ResourceLoader(url, onServer);
        if (fromCache)
        {
            cache.add(result);
        }
        return result;
    }
    public final void release()
    {
    }
}

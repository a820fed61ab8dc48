/*
 * Maintains a tree of navigable frames, each holding a string attribute table, an optional DocNode
 * request that fetches its contents, and an optional PageView animation. Children sit in a doubly
 * linked sibling list, and a frame without attributes acts as a placeholder that addChild replaces
 * when the first real visible child arrives. Writes go through applyAttribute, where scope
 * prefixes redirect a key to a neighbour, the parent, a child, the root or the current page, and
 * where "ref" starts loading. Reads go through getAttributeValue, which lets most keys fall back
 * to ancestors. animateTo and animateBetween compute spans in thousandth-scaled units and start
 * animations, which in turn trigger loads; child-list changes lock the shared static display.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import survol.FM.FM;

public class Frame implements StringListener
{
    public Frame parent;
    public Frame firstChild = null;
    public Frame lastChild = null;
    public Frame prevSibling = null;
    public Frame nextSibling = null;
    /**
     * Shared by all frames; besides paging and drawing, it is the monitor taken by addChild,
     * refreshRequest and the "i" lookup.
     */
    public static Navigator display;
    /**
     * Set by linkChild to the parent's depth plus one, so a frame that was never linked stays at
     * 0; below 3 a new "ref" loads eagerly.
     */
    public int depth = 0;
    /**
     * Null when the frame has no "ref"; while its state is 1 or less the frame is not expandable,
     * and load only starts a fetch while the state is below 1.
     */
    public DocNode request;
    public String imageUrl;
    public PageView transition;
    /**
     * Created lazily by setAttribute and reset to null by dispose; null marks a placeholder, which
     * isVisible treats as visible and hasAttributes as empty.
     */
    public Hashtable attributes;
    /**
     * Smallest span, in the same thousandth-scaled units as display positions, for which a frame
     * or child animation is started.
     */
    public static int minGap;
    /**
     * Raised by addChild and lowered only by dispose(true); placeholders made by appendNewChild
     * are never counted.
     */
    public static int liveCount;
    /**
     * True when there is no request or its state is above 1; indexOfLabel, resolveScope and
     * "nkids" refuse to enumerate children otherwise.
     */
    private final boolean isExpandable()
    {
        return request == null || request.state > 1;
    }
    private final boolean hasAttributes()
    {
        return attributes != null;
    }
    /**
     * Placeholders and labelled frames are visible; a frame with attributes but no "l" is skipped
     * by visible-only walks.
     */
    public final boolean isVisible()
    {
        return attributes == null || hasLabel();
    }
    private final boolean hasLabel()
    {
        return getLabel() != null;
    }
    public final void setAttribute(String key, String value)
    {
        // Null values are rejected with check 411 and dotted keys are dropped silently, so scoped
        // keys never land in the table.
        if (!Util.checkCondition(value != null, 411)) return;
        if (-1 < key.indexOf(".")) return;
        if (attributes == null) attributes = new Hashtable(1);
        // On the root page with an owner suffix configured, the suffix is spliced in after the
        // host part of the value; this applies to every key, not only to URLs.
        if (this == Navigator.rootPage && null != ConfigReader.ownerSuffix)
        {
            int start = 3 + value.indexOf("://"), k;
            if (3 < start && 0 > value.indexOf(":", start) && 0 < (k = value.indexOf("/", start)))
            {
                value = value.substring(0, k) + ConfigReader.ownerSuffix + value.substring(k);
            }
        }
        attributes.put(key, value);
    }
    public final String getAttribute(String key)
    {
        if (attributes == null) return null;
        return (String) attributes.get(key);
    }

    public final String getAction()
    {
        return getAttribute("act");
    }
    /**
     * A string with a colon before its query counts as absolute and is returned as is; otherwise
     * it is resolved against the codebase read through "p.", that is from the parent and its
     * ancestors, or against "" at the root.
     */
    public final String resolveUrl(String candidate)
    {
        if (null != getUrlBase(candidate)) return candidate;
        return Util.resolveRelative(getValueOrEmpty("p.codebase"), candidate);
    }
    /**
     * Returns null when no colon precedes the query, which callers use as the test for a relative
     * URL; otherwise keeps everything through the slash found by Util.lastIndexOfChar, or through
     * the colon when that search is negative, so "fm:abc" gives "fm:".
     */
    public static String getUrlBase(String url)
    {
        int qm = url.indexOf("?");
        if (-1 < qm) url = url.substring(0, qm);
        qm = url.indexOf(":");
        if (qm < 0) return null;
        int i = Util.lastIndexOfChar(url, '/');
        if (i < 0) i = qm;
        return url.substring(0, i + 1);
    }
    /**
     * Null for a null URL or when Util.indexOfSlash from position 1 finds nothing; otherwise the
     * prefix ending in that slash.
     */
    public static String getPathPrefix(String url)
    {
        int i;
        if (url != null) if (-1 < (i = Util.indexOfSlash(url, 1)))
        {
            return url.substring(0, i + 1);
        }
        return null;
    }
    /**
     * Sets parent and depth for every caller; returns false only when the list was empty and the
     * child is now its sole member, so true means the caller still has to splice it in.
     */
    private final boolean linkChild(Frame child)
    {
        child.parent = this;
        child.depth = depth + 1;
        if (null != firstChild) return true;
        lastChild = firstChild = child;
        return false;
    }
    public final void addChild(Frame newChild)
    {
        // The child is counted as live before linking; the splice itself runs under the display
        // lock.
        ++liveCount;
        synchronized (display)
        {
            if (linkChild(newChild))
            {
                // A first child without attributes is a placeholder: the first visible real child
                // takes its place instead of being appended.
                if (!firstChild.hasAttributes() && newChild.isVisible())
                {
                    Frame fc = firstChild;
                    newChild.nextSibling = fc.nextSibling;
                    if (null != fc.nextSibling)
                    {
                        fc.nextSibling.prevSibling = newChild;
                    }
                    else
                    {
                        lastChild = newChild;
                    }
                    // The placeholder leaves the list, so a display showing it moves to the
                    // newcomer and the placeholder's animation is removed.
                    if (display.getPage() == fc) display.setPage(newChild);
                    if (fc.transition != null) fc.transition.remove();
                    // The placeholder's first grandchild is moved under the newcomer as both its
                    // first and last child.
                    Frame firstGrandchild = fc.firstChild;
                    if (firstGrandchild != null)
                    {
                        firstGrandchild.parent = newChild;
                        newChild.lastChild = firstGrandchild;
                        newChild.firstChild = firstGrandchild;
                    }
                    firstChild = newChild;
                }
                else
                {
                    // Hidden children, and any child once the head already has attributes, are
                    // appended at the tail.
                    newChild.prevSibling = lastChild;
                    lastChild.nextSibling = newChild;
                    lastChild = newChild;
                }
            }
        }
    }
    /**
     * Inserts an attribute-less placeholder at the head, or as the sole child.
     */
    private final void appendNewChild()
    {
        Frame newChild = new Frame();
        if (linkChild(newChild))
        {
            // Reaching here with children means none is visible; check 400 records otherwise, but
            // the insertion still happens.
            Util.checkCondition(!firstChild.isVisible() && null != lastChild, 400);
            newChild.nextSibling = firstChild;
            firstChild.prevSibling = newChild;
            firstChild = newChild;
        }
    }
    /**
     * With force false this is just firstChild, possibly null; with force true ensureChild
     * guarantees a visible child, so the forward walk returns non-null, possibly a new
     * placeholder.
     */
    private final Frame getFirstVisibleChild(boolean force)
    {
        if (!force) return firstChild;
        ensureChild(true);
        return firstChild.findNext(false, true, true);
    }
    /**
     * Mirror of getFirstVisibleChild, walking back from lastChild via prevSibling; a forced
     * placeholder sits at the head, where that walk reaches it.
     */
    private final Frame getLastVisibleChild(boolean force)
    {
        if (!force) return lastChild;
        ensureChild(true);
        return lastChild.findPrev(false, true, true);
    }
    /**
     * Returns the visible-child count; with anyFrame an empty count is fixed by adding a
     * placeholder, so the result is then at least 1.
     */
    public final int ensureChild(boolean anyFrame)
    {
        int k = countVisibleChildren();
        if (k <= 0 && anyFrame)
        {
            appendNewChild();
            ++k;
        }
        return k;
    }
    // Walks the prevSibling chain; when it runs out, climbs to the ancestors' neighbours
    private final Frame findPrev(boolean skipSelf, boolean stopHere, boolean visible)
    {
        Frame result = this;
        // skipSelf skips this frame; with skipSelf false the frame is its own first candidate.
        if (skipSelf) result = prevSibling;
        while (true)
        {
            if (result == null)
            {
                // stopHere keeps the search among siblings; otherwise it moves to the previous
                // matching sibling of each ancestor in turn and descends into its last child, so
                // the result sits at this frame's depth.
                if (!stopHere && parent != null)
                {
                    Frame ancestor = parent;
                    Frame found;
                    do
                    {
                        // With visible true getLastVisibleChild forces a child, so the loop ends
                        // after one pass and may create placeholders; with visible false an
                        // ancestor without children is skipped and the climb repeats.
                        if (null == (ancestor = ancestor.findPrev(true, false, visible))) return null;
                        found = ancestor.getLastVisibleChild(visible);
                    }
                    while (null == found);
                    return found;
                }
                return null;
            }
            // A frame with attributes but no label is skipped only in visible mode.
            if (!visible || result.isVisible()) return result;
            result = result.prevSibling;
        }
    }
    // Walks the nextSibling chain; when it runs out, climbs to the ancestors' neighbours
    private final Frame findNext(boolean skipSelf, boolean stopHere, boolean visible)
    {
        Frame result = this;
        if (skipSelf) result = nextSibling;
        while (true)
        {
            if (result == null)
            {
                if (!stopHere && parent != null)
                {
                    Frame ancestor = parent;
                    Frame found;
                    do
                    {
                        // Same climb as findPrev, but through each ancestor's next matching
                        // sibling and into its first child.
                        if (null == (ancestor = ancestor.findNext(true, false, visible))) return null;
                        found = ancestor.getFirstVisibleChild(visible);
                    }
                    while (null == found);
                    return found;
                }
                return null;
            }
            if (!visible || result.isVisible()) return result;
            result = result.nextSibling;
        }
    }
    /**
     * Reaches the preceding visible frame at the same depth, crossing parent boundaries and
     * possibly materialising placeholders.
     */
    public final Frame getPrevVisible()
    {
        return findPrev(true, false, true);
    }
    /**
     * Reaches the following visible frame at the same depth through nextSibling, also crossing
     * parents.
     */
    public final Frame getNextVisible()
    {
        return findNext(true, false, true);
    }
    /**
     * Placeholders count here, since isVisible is true for frames without attributes.
     */
    public final int countVisibleChildren()
    {
        int k = 0;
        for (Frame t = firstChild; t != null; t = t.nextSibling)
        {
            if (t.isVisible()) ++k;
        }
        return k;
    }
    /**
     * Returns the first frame from s onward along nextSibling that is visible (visible true) or
     * has attributes (visible false), and null when the chain ends or s is null.
     */
    public static Frame nextMatching(Frame s, boolean visible)
    {
        while (s != null && ((visible && !s.isVisible()) || (!visible && !s.hasAttributes())))
        {
            s = s.nextSibling;
        }
        return s;
    }
    public final void refreshRequest(int delay)
    {
        // Under the display lock, passes delay to findBest on the DocNode that findOwnerNode
        // returns for this frame; does nothing when there is none.
        synchronized(display)
        {
            DocNode top = DocNode.findOwnerNode(this);
            if (null != top)
            {
                top.findBest(null, delay);
            }
        }
    }
    public final String getLabel()
    {
        return getAttribute("l");
    }
    public final String getLabelText()
    {
        String r = getLabel();
        return r != null ? r : "";
    }
    /**
     * Gives the position among the parent's children passing the nextMatching filter. 0 is
     * returned for the first match and also for a root or a frame that fails the filter itself.
     */
    public final int indexInParent(boolean visibleOnly)
    {
        if (parent == null) return 0;
        int result = 0;
        Frame target = nextMatching(parent.firstChild, visibleOnly);
        while (target != null && target != this)
        {
            target = nextMatching(target.nextSibling, visibleOnly);
            ++result;
        }
        return target != null ? result : 0;
    }
    /**
     * Returns -1 while the children are unsettled (request state 1 or less) and -2 when no
     * labelled child has the text. The index counts only labelled children with attributes, so
     * placeholders and hidden frames do not shift it.
     */
    public final int indexOfLabel(String text)
    {
        if (!isExpandable()) return -1;
        int index = 0;
        for (Frame s = firstChild; s != null; s = s.nextSibling)
        {
            if (s.hasAttributes() && s.isVisible())
            {
                if (s.getLabelText().equals(text)) return index;
                ++index;
            }
        }
        return -2;
    }
    public final boolean hasAction()
    {
        return getAction() != null;
    }
    
    public final String setEvaluated(String key, String value)
    {
        // Null logs error 411 with the key and returns null without touching attributes; otherwise
        // the value's template is expanded before any scope handling.
        if (value == null)
        {
            Util.logError(411, key);
            return null;
        }
       return applyAttribute(key, expandTemplate(value));
    }
    /**
     * Order fixes the case numbers in resolveScope: 0 next sibling, 1 previous sibling, 2 parent,
     * 3 root page, 4 indexed child, 5 current page; a key is tested against them in this order.
     */
    public static String[] prefixes =
    {
        "next.",
        "prev.",
        "p.",
        "eve.",
        "k[",
        "@.",
    };
    /**
     * As a StringListener, runs the received string as commands.
     */
    public final void onValue(String value)
    {
        AppScreen.runCommands(value);
    }
    /**
     * getAttributeValue reads these keys only from the frame itself; every other plain key falls
     * back to ancestors.
     */
    public static final String [] inheritableKeys =
    {
        "ref",
        "act",
        "img",
        "cont",
        "hint",
    };
    public final String applyAttribute(String key, String value)
    {
        // "onload" is never stored; its value goes to a DelayedCall built with this frame and 33.
        if ("onload".equals(key))
        {
            new DelayedCall(this, 33, value);
            return value;
        }
        // Scoped keys are forwarded, so "p.l" on a child sets "l" on its parent; a stale copy of
        // the full key is removed here first.
        Frame redirect = resolveScope(key, false);
        if (null != redirect)
        {
            if (null != attributes) attributes.remove(key);
            key = stripScope(key);
            // On the root page, keys starting with '*', 'u' or '_' are also written through
            // FM.putRecord, and "uid" additionally sets ByteSource.extraQuery.
            if (redirect == Navigator.rootPage && -1 < "*u_".indexOf(key.substring(0, 1)))
            {
                FM.putRecord(key, value);
                if (key.equals("uid")) ByteSource.extraQuery = "uid=" + value;
            }
            // Recursion lets prefixes chain, as in "p.p.l" for the grandparent.
            return redirect.applyAttribute(key, value);
        }
        // A dotted key whose scope did not resolve, such as "k[9].l" with too few children, is
        // dropped, but its value is still returned.
        if (-1 < key.indexOf(".")) return value;
        if (key.equals("l") || key.equals("img"))
        {
            // Changing the label or image discards the animation; startAnimation builds a new one
            // when it finds none.
            if (transition != null)
            {
                transition.remove();
                transition = null;
            }
            if (key.equals("img")) imageUrl = resolveUrl(value);
        }
        else if (key.equals("ref"))
        {
            boolean replaceCaller = false;
            // A frame that already had a request always reloads below; a new request loads eagerly
            // only on shallow frames.
            if (request != null) replaceCaller = true;
            if (this == Navigator.rootPage) display.resetState();
            int urlDelay = 0;
            // The delay comes from an "rPER=" parameter, with the value left intact, or else from
            // a trailing "^n", which is stripped and multiplied by 33.
            Mapping : {
                int i = 0, j;
                if (0 < (i = value.indexOf("rPER=")) && 0 < (j = value.indexOf('&', i)))
                {
                    if (0 < (urlDelay = Util.parseIntRange(value, i+5, j)))
                        break Mapping;
                }
                int caret = value.lastIndexOf('^');
                if (0 < caret && 0 < (urlDelay = Util.parseIntRange(value, caret+1, value.length()) * 33))
                {
                    value = value.substring(0, caret);
                }
            }
            // Both forms are then scaled by 34: "page^3" gives 3*33*34 = 3366 and URL "page",
            // while "a?rPER=5&b" gives 170 and keeps its URL.
            if (urlDelay > 0) urlDelay *= 34;
            if (value.length() > 0)
            {
                if (request != null){
                    // An existing DocNode is reinitialised rather than replaced.
                    request.init(value, urlDelay);
                }else{
                    request = new DocNode(this, value, urlDelay);
                }
                // When "zZ=" appears past position 0, the value is cut right after it; the cut
                // copy feeds the codebase and is also what gets stored as "ref".
                int ki = value.indexOf("zZ=");
                if (0 < ki) value = value.substring(0, ki + 3);
                String base = Frame.getUrlBase(value);
                // An absolute URL uses its own base. A relative one uses its leading path resolved
                // against the inherited codebase, and the result becomes this frame's "codebase".
                if (base == null)
                {
                    base = Frame.getPathPrefix(value);
                    if (base != null) base = Util.resolveRelative(getValueOrEmpty("p.codebase"), base);
                }
                if (base != null) setAttribute("codebase", base);
            }
            if (replaceCaller || depth < 3) load(0);
        }
        // Every unscoped key ends up in the table, including "l", "img" and the possibly shortened
        // "ref".
        setAttribute(key, value);
        return value;
    }
    /**
     * Returns whether the frame had a request. With includingSelf false only the children are
     * dropped; with true the frame also loses its request, animation, image and attributes.
     */
    public final boolean dispose(boolean includingSelf)
    {
        boolean result = false;
        if (request != null) result = true;
        Frame next = firstChild;
        while (next != null)
        {
            Frame child = next;
            next = next.nextSibling;
            // A leading placeholder is neither recursed into nor unlinked; every other child is
            // disposed with includingSelf true.
            if (child != firstChild || child.hasAttributes())
            {
                // Sibling links are cleared only when a following sibling exists; the head and
                // tail pointers are nulled afterwards in any case.
                if (next != null)
                {
                    next.prevSibling = null;
                    child.nextSibling = null;
                    child.prevSibling = null;
                }
                child.dispose(true);
            }
        }
        lastChild = null;
        firstChild = null;
        if (result && includingSelf)
        {
            request.detach();
            request = null;
        }
        if (includingSelf)
        {
            if (display.getPage() == this)
            {
                // A display showing this frame moves to just before its current thousand: lastPos
                // 4750 gives 3999.
                display.setPosition(display.lastPos / 1000 * 1000 - 1);
            }
            if (transition != null)
            {
                transition.remove();
                transition = null;
            }
            imageUrl = null;
            attributes = null;
            --liveCount;
        }
        return result;
    }
    /**
     * Returns the labels from the root down, each preceded by a backslash, with unlabelled frames
     * adding an empty segment: root "A" with child "B" gives "\A\B".
     */
    public final String getPath()
    {
        StringBuffer b = new StringBuffer(150);
        if (parent != null) b.append(parent.getPath());
        b.append("\\").append(getLabelText());
        return b.toString();
    }
    private final boolean isFmCodebase()
    {
        // Reads the inherited codebase and tests it for the "fm:" or "fake:" scheme.
        String cb = getValueOrEmpty("codebase");
        return cb.startsWith("fm:") || cb.startsWith("fake:");
    }
    // Maps a scope prefix of the key to the frame it addresses
    private final Frame resolveScope(String key, boolean query)
    {
        // Only a prefix at position 0 counts; j marks "]." for the indexed-child form and is
        // ignored by the other cases.
        int i = 0, j;
        while (i < prefixes.length && 0 != Util.indexOfFrom(key, prefixes[i], 0)) ++i;
        if (i == prefixes.length) return null;
        j = Util.indexOfFrom(key, "].", 0);
        switch (i)
        {
            case 0:
                // "next." is the immediately following sibling and "prev." the preceding one,
                // hidden or not, with no climb to cousins.
                return findNext(true, true, false);
            case 1:
                return findPrev(true, true, false);
            case 2:
                return parent;
            case 3:
                // For reads, "eve." always reaches the root page; for writes it does so only with
                // an fm: or fake: codebase, and otherwise gives null, so applyAttribute drops the
                // key.
                if (query || isFmCodebase()) return Navigator.rootPage;
                break;
            case 4:
                // Starts this frame's own load first. "k[2].l" parses 2 between "k[" and "]."; a
                // missing "]." or a negative index gives null.
                load(0);
                if (j < 0 || -1 >= (i = Util.parseIntRange(key, 2, j))) break;
                // While the request is still pending, the frame is handed to
                // PageFrame.setCurrentContext and no child is returned.
                if (!isExpandable())
                {
                    PageFrame.setCurrentContext(this);
                    break;
                }
                for (Frame s = firstChild; s != null; s = s.nextSibling)
                {
                    // n counts only children with attributes; the chosen child is loaded at
                    // priority 1 before it is returned.
                    if (s.hasAttributes() && i-- == 0)
                    {
                        s.load(1);
                        return s;
                    }
                }
                break;
            case 5:
                return display.getPage();
        }
        return null;
    }
    private final String stripScope(String key)
    {
        // Drops everything through the first dot: "next.l" gives "l".
        return key.substring(Util.indexOfFrom(key, ".", 0) + 1, key.length());
    }
    public final String getAttributeValue(String key)
    {
        // "referr" returns the request body, or null when there is no request.
        if (key.equals("referr"))
         {
            if (request == null) return null;
            return request.body;
        }
        // Reads use query mode, so "eve." always resolves to the root page here.
        Frame handler = resolveScope(key, true);
        if (null != handler) return handler.getAttributeValue(stripScope(key));
        if (-1 < key.indexOf(".")) return null;
        int len = key.length();
        switch (key.charAt(0))
        {
            // "i" is the index among siblings with attributes, taken under the display lock.
            case 'i':
                if (len == 1)
                {
                    int r;
                    synchronized (display)
                    {
                        r = indexInParent(false);
                    }
                    return String.valueOf(r);
                }
                break;
            case 'f':
                if (len == 1) return getPath();
                break;
            case 'l':
                if (len == 1) return getLabelText();
                break;
            // "nkids" starts a load, then gives -1 until the frame is expandable, else the count
            // of children with attributes, placeholders excluded.
            case 'n':
                if (key.equals("nkids"))
                {
                    load(0);
                    int r = -1;
                    if (isExpandable())
                    {
                        ++r;
                        for (Frame s = firstChild; s != null; s = s.nextSibling)
                        {
                            if (s.hasAttributes()) ++r;
                        }
                    }
                    return String.valueOf(r);
                }
                break;
        }
        // Keys starting with '-' and the listed keys stay local; any other key is looked up on
        // this frame, then on each ancestor, and the first hit wins.
        if (key.charAt(0) == '-' || -1 < Util.indexOfString(inheritableKeys, key)) return getAttribute(key);
        Frame s = this;
        while (s != null)
        {
            String t = s.getAttribute(key);
            if (t != null) return t;
            s = s.parent;
        }
        return null;
    }
    public final String getValueOrEmpty(String key)
    {
        String value = getAttributeValue(key);
        if (value == null) return "";
        return value;
    }
    public final boolean hasValue(String key)
    {
        // Missing and empty values both count as absent.
        String value = getAttributeValue(key);
        return value != null && value.length() > 0;
    }
    public final String expandTemplate(String body)
    {
        // Check 422 flags a null body but does not return. Text without "{=" comes back unchanged;
        // otherwise the result is the templateName of a PageFrame built from the text and this
        // frame.
        Util.checkCondition(body != null, 422);
        if (0 > body.indexOf("{=")) return body;
        return new PageFrame(body, this).templateName;
    }
    /**
     * Applies the plain values first, then, only when some were skipped, those containing "{=", so
     * templates expand after the plain values of the same table are stored. Order within a pass
     * follows Hashtable enumeration, which is unspecified.
     */
    public final void setAttributes(Hashtable attribs, boolean async)
    {
        if (attribs == null) return;
        if (applyAttributes(attribs, false))
            applyAttributes(attribs, true);
    }
    /**
     * Applies the entries whose template form matches templated and reports whether any entry was
     * left over; the second pass's report is ignored.
     */
    private final boolean applyAttributes(Hashtable attribs, boolean templated)
    {
        boolean incomplete = false;
        Enumeration e = attribs.keys();
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            String value = (String) attribs.get(key);
            if ((-1 < value.indexOf("{=")) == templated)
            {
                setEvaluated(key, value);
            }
            else
            {
                incomplete = true;
            }
        }
        return incomplete;
    }
    /**
     * Reuses the existing PageView after a reset or creates one, sets its span, then loads at the
     * given priority, so animating a frame also fetches it.
     */
    private final void startAnimation(int top, int bottom, int midX, boolean temp, int requestPrio)
    {
        if (transition == null)
        {
            transition = new PageView(this);
        }
        else
        {
            transition.moveToFront();
        }
        transition.setSpan(top, bottom, midX, temp);
        load(requestPrio);
    }
    /**
     * Only a request with state below 1 starts a fetch. With memory headroom granted for the
     * priority, the request is marked ready and a DocumentLoader thread started; without it
     * nothing happens, and a later call may try again.
     */
    public final void load(int priority)
    {
        if (request == null || request.state >= 1)
            return;
        String url = resolveUrl(request.label);
        if (AppScreen.hasMemoryHeadroom(priority))
        {
            request.markReady();
            Thread t = new DocumentLoader(this, url, priority);
            if (t == null)
            {
                FM.print("NO LodN!");
                return ;
            }
            t.start();
        }
    }
    /**
     * Parses the inherited "bgcolor", falling back to palette entry 3 when it is missing or
     * unparsable; the foreground colour likewise falls back to entry 0.
     */
    public final int[] getBackgroundColor()
    {
        int [] result = Util.parseColor(getAttributeValue("bgcolor"));
        return result != null ? result : Util.palette[3];
    }
    public final int [] getForegroundColor()
    {
        int [] result = Util.parseColor(getAttributeValue("fgcolor"));
        return result != null ? result : Util.palette[0];
    }
    /**
     * Gives the span's distance from the view's vertical middle, 0 when it covers the middle, in
     * thousandths of half the view height. With viewHeight 200 the middle is 100000, and top
     * 150000 gives 50000 / 100 = 500.
     */
    private final int computeDelay(int top, int bottom)
    {
        int distance = 0, middle = display.viewHeight * 500;
        if (top > (middle))
        {
            distance = (top - middle);
        }else if (bottom < middle){
            distance = middle - bottom;
        }
        return distance / ((middle)/1000);
    }
    public final void animateBetween(Frame above, Frame below)
    {
        // Missing bounds default to the first and last visible child, which may create a
        // placeholder.
        if (above == null) above = getFirstVisibleChild(true).findNext(false, true, true);
        if (below == null) below = getLastVisibleChild(true).findPrev(false, true, true);
        if (!Util.checkCondition(above != null && below != null, 417)) return;
        // The span runs from above's animation start (0 without one) to below's animation end
        // (maxY without one); checks 417 and 418 abort on missing bounds or an empty span.
        int top = 0;
        if (above.transition != null)
        {
            top = above.transition.startPos;
        }
        int bottom = display.maxY;
        if (below.transition != null)
        {
            bottom = below.transition.endPos;
        }
        if (!Util.checkCondition(top < bottom, 418)) return;
        display.drawLeftPanel(top, bottom, getFirstVisibleChild(true).hasLabel(), getBackgroundColor());
        // An unlabelled frame does not animate; it loads its nearest labelled ancestor instead.
        if (!hasLabel())
        {
            Frame dn = this;
            while ((dn = dn.parent) != null && !dn.hasLabel());
            if (dn != null) dn.load(0);
        }
        else if (display.splitX > 0)
        {
            Util.checkCondition(top >= -1000 && bottom <= display.maxY, 401);
            // Only spans of at least minGap animate, with priority computeDelay / 400.
            if (bottom - top >= minGap)
            {
                startAnimation(top, bottom, display.splitX, false, computeDelay(top, bottom) / 400);
            }
        }
    }
    public final void animateTo(int qPos, int aboveShare)
    {
        // unlabelled counts the steps to the nearest labelled frame, itself included.
        int unlabelled = 0;
        int kids = countVisibleChildren();
        Frame labelled = this;
        while (labelled != null && !labelled.hasLabel())
        {
            ++unlabelled;
            labelled = labelled.parent;
        }
        int frameHeight;
        if (unlabelled > 0)
        {
            frameHeight = 1000 * unlabelled + display.subPos;
            // minGap / 625 is divided first: minGap 2500, unlabelled 1 and subPos 0 give 4 * 1000 =
            // 4000.
            frameHeight = minGap / 625 * frameHeight;
        }
        else
        {
            // A labelled frame takes its height from scaledHeight, with at least 1 child assumed.
            frameHeight = display.scaledHeight(kids < 2 ? 1 : kids);
        }
        // aboveShare thousandths of the height lie above qPos: qPos 50000, aboveShare 250 and
        // height 8000 give top 48000 and bottom 56000.
        int top = qPos - aboveShare * frameHeight / 1000;
        int bottom = top + frameHeight;
        int delay = computeDelay(top, bottom);
        // The flag passed is true while a request is pending (state 1 or less).
        display.drawRightPanel(top, bottom, !(request == null || request.state > 1), getBackgroundColor());
        if (hasLabel() && kids > 0)
        {
            int unit = frameHeight / kids;
            int point = top;
            boolean divide = display.rightMidX >= 0 && unit >= minGap;
            Frame s = firstChild;
            // Children get equal units only when the first child is labelled and a unit exceeds
            // 2000; otherwise the loop stops on its first pass. It also stops once point reaches
            // viewHeight.
            if (s.hasLabel())
            {
                boolean banded = unit > 2000, coloured = unit > 10000;
                for (int i = 0; i < kids && point / 1000 < HtmlFormCanvas.viewHeight; ++i, point += unit)
                {
                    if (!banded) break;
                    // A colour is passed only when units exceed 10000 and the child has its own
                    // bgcolor, otherwise null.
                    display.drawMidPanel(point, point + unit, coloured
                      && null != s.getAttribute("bgcolor") ? getBackgroundColor() : null);
                    // Children animate only when the right column exists, units reach minGap and
                    // the unit lies more than minGap inside the visible range.
                    if (divide
                    && point + unit > minGap && point < display.maxY - minGap)
                        s.startAnimation(point, point + unit, display.rightMidX, false, delay/100);
                    s = s.nextSibling;
                }
            }
        }
        // Clamping comes after the children are placed, so it limits only this frame's own span to
        // -1..maxY.
        if (top < -1) top = -1;
        if (bottom > display.maxY) bottom = display.maxY;
        // The temporary flag is set when aboveShare is neither 0 nor 1000 and the frame has an
        // action.
        startAnimation(top, bottom, display.midX, aboveShare != 0 && aboveShare != 1000 && hasAction(), delay/200);
        if (!hasLabel()) return;
        // Depth 2, delay 0 and 3 children give 2000 - (0 - 900) = 2900; with
        // no children it gives 2100.
        display.raiseMaxPos(depth * 1000 - (delay * 5 - (kids > 0 ? 900 : 100)));
    }
    public final String toString()
    {
        // Puts one dot per ancestor before the label cut by Util.truncate, so a grandchild
        // labelled "Menu" shows as "[..Menu]".
        String r = "[";
        for (Frame p = parent; p != null; p = p.parent)
        {
            r += ".";
        }
        return r + Util.truncate(getLabel(), 10) + "]";
    }
}

/*
 * Drives the FM screen: keeps the focused frame and its position, turns pending motion into steps
 * and lays the frame tree out into the view host's buffer. The middle column holds the focused
 * frame on the cursor line with its neighbours above and below, the right column its children and
 * the left column the parents of the frames shown. Positions are in thousandths: lastPos is the
 * index of the focused frame among its parent's visible children times 1000 plus the share of
 * it above the cursor line, and subPos the zoom towards its children. A layout pass holds this
 * object's lock, as do the loaders that change the tree.
 */
package unnamed;

import survol.FM.FM;

public class Navigator {
	public static Frame rootPage = new Frame();
	public static int cursorWidth = 10, cursorHeight = 10;

	public Frame page;
	public int lastPos, subPos, maxPos;
	public int viewHeight, maxY, midX, rightMidX, splitX;
	public int pendingX, pendingY, dragX, dragY;
	public boolean dirty, dragging;
	public String seekPath;
	public boolean seekJump;
	public ResourceLoader cursor;
	// graphics of the frame being drawn
	public Object graphics;

	public Navigator() {
		viewHeight = HtmlFormCanvas.visibleHeight;
		maxY = viewHeight * 1000;
		resetState();
	}

	public final Frame getPage() {
		return page;
	}

	public final void setPage(Frame f) {
		page = f;
		lastPos = f.indexInParent(true) * 1000 + lastPos % 1000;
		dirty = true;
	}

	// The n-th visible child of p, or null
	private static Frame visibleChild(Frame p, int n) {
		Frame f = Frame.nextMatching(p.firstChild, true);
		while (f != null && n-- > 0) f = Frame.nextMatching(f.nextSibling, true);
		return f;
	}

	// The first visible child of p; a placeholder when it has none
	private static Frame firstVisible(Frame p) {
		p.ensureChild(true);
		return Frame.nextMatching(p.firstChild, true);
	}

	public final void setPosition(int pos) {
		Frame f = pos < 0 ? null : visibleChild(page.parent, pos / 1000);
		if (f == null) {
			f = firstVisible(page.parent);
			pos = 500;
		}
		page = f;
		lastPos = pos;
		dirty = true;
	}

	// Focuses f with the cursor line on its middle
	private final void focus(Frame f) {
		page = f;
		lastPos = f.indexInParent(true) * 1000 + 500;
		dirty = true;
	}

	public final void resetState() {
		focus(firstVisible(rootPage));
		subPos = 0;
		pendingX = pendingY = 0;
		seekPath = null;
	}

	public final void resetView() {
		dirty = true;
	}

	public final void setPending(int dx, int dy, int mode) {
		if (mode == 1) {
			// a drag counts in units of 3 pixels: a level is a third of the width, a frame minGap
			dx = dx * 9000 / HtmlFormCanvas.viewWidth;
			dy = dy * 3000 / (Frame.minGap / 1000);
		} else {
			dx *= 1000;
			dy *= 1000;
		}
		setScaledPending(dx, dy, mode);
	}

	public final void setScaledPending(int dx, int dy, int mode) {
		dragging = mode == 1;
		if (dragging) {
			// a drag gives its offset from the press; only the change since the last one moves
			int x = dx, y = dy;
			dx -= dragX;
			dy -= dragY;
			dragX = x;
			dragY = y;
		} else {
			dragX = dragY = 0;
			if (dx == 0 && dy == 0) pendingX = pendingY = 0;
		}
		pendingX = clamp(pendingX + dx, 2000);
		pendingY = clamp(pendingY + dy, 2000);
	}

	private static int clamp(int v, int limit) {
		return v > limit ? limit : v < -limit ? -limit : v;
	}

	// Moves by one step of the pending motion; at rest the cursor line settles on the middle of
	// the focused frame and the zoom returns to 0.
	private final void step() {
		int frac = lastPos % 1000;
		if (pendingX == 0 && pendingY == 0 && !dragging) {
			pendingY = 500 - frac;
			pendingX = -subPos;
		}
		if (pendingX == 0 && pendingY == 0) return;
		int move = clamp(pendingY, 250);
		pendingY -= move;
		frac += move;
		// past the focused frame's span the focus moves to the following or preceding frame
		while (frac >= 1000 || frac < 0) {
			boolean down = frac >= 0;
			Frame f = down ? page.getNextVisible() : page.getPrevVisible();
			if (f == null) {
				frac = down ? 999 : 0;
				pendingY = 0;
			} else {
				page = f;
				frac += down ? -1000 : 1000;
			}
		}
		move = clamp(pendingX, 250);
		pendingX -= move;
		subPos += move;
		int limit = maxPos - page.depth * 1000;
		if (subPos > limit) {
			if (page.getLabel() != null && (page.request != null || page.countVisibleChildren() > 0)) {
				// enters the child under the cursor line
				int kids = page.ensureChild(true);
				page = visibleChild(page, frac * kids / 1000);
				frac = frac * kids % 1000;
				subPos = 0;
				pendingX = pendingX / 1000 * 1000;
			} else {
				subPos = limit < 0 ? 0 : limit;
				pendingX = 0;
			}
		} else if (subPos < 0) {
			Frame p = page.parent;
			if (p == null || p == rootPage) {
				subPos = 0;
				pendingX = 0;
			} else {
				frac = (page.indexInParent(true) * 1000 + frac) / p.countVisibleChildren();
				page = p;
				subPos = -pendingX % 1000;
			}
		}
		lastPos = page.indexInParent(true) * 1000 + frac;
		dirty = true;
	}

	// The focus falls back to the highest frame on its way to the root that has been taken out of
	// the tree (by a reload), or rather to the first child of that frame's parent.
	private final void validate() {
		Frame top = null;
		for (Frame f = page; f.parent != null; f = f.parent) {
			Frame s = f.parent.firstChild;
			while (s != null && s != f) s = s.nextSibling;
			if (s == null) top = f.parent;
		}
		if (top != null) focus(firstVisible(top));
	}

	public final void navigateTo(String path, boolean jump) {
		seekPath = path;
		seekJump = jump;
		synchronized (this) {
			continueSeek();
		}
	}

	// Resolves seekPath label by label from the root; a level still loading is tried again on a
	// later flush.
	private final void continueSeek() {
		Frame f = rootPage;
		int p = 0, q;
		String path = seekPath;
		while (p < path.length()) {
			q = path.indexOf('\\', p);
			if (q < 0) q = path.length();
			if (q > p) {
				int i = f.indexOfLabel(path.substring(p, q));
				if (i == -1) {
					f.load(0);
					return;
				}
				seekPath = null;
				if (i == -2) {
					Util.logError(2301, path);
					return;
				}
				Frame s = f.firstChild;
				for (;; s = s.nextSibling) {
					if (s.getLabel() != null && i-- == 0) break;
				}
				f = s;
			}
			p = q + 1;
		}
		seekPath = null;
		focus(f == rootPage ? firstVisible(f) : f);
		subPos = 0;
		pendingX = pendingY = 0;
		if (seekJump) {
			AppScreen.popPages(0);
			AppScreen.showCurrent();
		}
	}

	public final void flushIfDirty() {
		Object g;
		synchronized (this) {
			if (seekPath != null) continueSeek();
			validate();
			step();
			if (!dirty || null == (g = AppScreen.viewHost.beginFrame())) return;
			dirty = false;
			layout(g);
		}
		AppScreen.viewHost.endFrame();
	}

	// Lays out the three columns into the graphics g
	private final void layout(Object g) {
		graphics = g;
		int w = HtmlFormCanvas.viewWidth;
		Util.setColor(g, rootPage.getBackgroundColor());
		Gfx.fillRect(g, 0, 0, w, viewHeight);
		Frame p = page.parent;
		String bg = p.getAttribute("bgcolor");
		HtmlFormCanvas.setBackground(p.imageUrl == null ? "" : p.imageUrl, bg == null ? "" : bg);
		// the columns slide left as the view zooms towards the children
		midX = w / 2 - w / 3 * subPos / 1000;
		splitX = midX - w / 3;
		rightMidX = midX + w / 3;
		maxPos = page.depth * 1000;
		page.animateTo(maxY / 2, lastPos % 1000);
		rightMidX = -1;
		Frame first = page, last = page, f;
		int top = page.transition.startPos, bottom = page.transition.endPos;
		for (f = page.getPrevVisible(); f != null && top > 0; f = f.getPrevVisible()) {
			f.animateTo(top, 1000);
			top = f.transition.startPos;
			first = f;
		}
		for (f = page.getNextVisible(); f != null && bottom < maxY; f = f.getNextVisible()) {
			f.animateTo(bottom, 0);
			bottom = f.transition.endPos;
			last = f;
		}
		// each parent labels the band of its children shown
		for (f = first; f != null; ) {
			Frame end = f, n;
			while (end != last && (n = end.getNextVisible()) != null && n.parent == f.parent) end = n;
			f.parent.animateBetween(f, end);
			f = end == last ? null : end.getNextVisible();
		}
	}

	public final void raiseMaxPos(int pos) {
		if (pos > maxPos) maxPos = pos;
	}

	// The height of a labelled frame with n child rows; the focused frame gives each row a line,
	// and all grow as the view zooms in.
	public final int scaledHeight(int n) {
		if (rightMidX < 0) n = 1;
		return (int) ((long) Frame.minGap * n * (1000 + subPos) / 1000);
	}

	private final void fillBand(int x1, int x2, int top, int bottom, int[] color) {
		Util.setColor(graphics, color);
		Gfx.fillRect(graphics, x1, top / 1000, x2 - x1, (bottom - top) / 1000);
	}

	public final void drawLeftPanel(int top, int bottom, boolean firstChildLabelled, int[] color) {
		int x = (splitX + midX) / 2;
		fillBand(0, x, top, bottom, color);
		if (firstChildLabelled) {
			Util.setColor(graphics, 2);
			Gfx.drawLine(graphics, 0, top / 1000, x, top / 1000);
		}
	}

	public final void drawRightPanel(int top, int bottom, boolean pending, int[] color) {
		int x = (splitX + midX) / 2;
		fillBand(x, HtmlFormCanvas.viewWidth, top, bottom, color);
		if (pending) {
			// loading mark
			Util.setColor(graphics, 4);
			Gfx.fillRect(graphics, HtmlFormCanvas.viewWidth - 8, (top + bottom) / 2000 - 2, 4, 4);
		}
	}

	public final void drawMidPanel(int top, int bottom, int[] color) {
		int x = midX + HtmlFormCanvas.viewWidth / 6;
		if (color != null) fillBand(x, HtmlFormCanvas.viewWidth, top, bottom, color);
		Util.setColor(graphics, 2);
		Gfx.drawLine(graphics, x, top / 1000, HtmlFormCanvas.viewWidth, top / 1000);
	}

	public final void initConfig() {
		AppScreen.site = rootPage;
		String ref = AppScreen.getProperty("ref");
		if (ref != null) rootPage.applyAttribute("ref", ref);
		// the |home command that follows needs the templates of the start document
		for (int i = 0; i < 100 && rootPage.request != null && rootPage.request.state < 2; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {}
		}
	}

	public final void loadCursors() {
		cursor = ResourceLoader.get("fake:/cursor_" + cursorWidth + "x" + cursorHeight + ".png", false);
	}

	public final void paintCursor(Object g) {
		Object image = cursor == null ? null : cursor.getData();
		if (image == null) return;
		int x = midX - cursorWidth - 2 - (page.transition == null ? 0 : page.transition.halfWidth);
		Gfx.drawImage(g, image, x, viewHeight / 2 - cursorHeight / 2);
	}

	public final Frame newPage() {
		if (FM.wasLowMemory()) return null;
		return new Frame();
	}
}

package unnamed;

import survol.FM.FM;

/**
 * Keeps a drawable label for one frame in the LRU viewList. The label is the frame's loaded image
 * when its imageUrl is ready; otherwise it is an offscreen image with the label text centered on
 * one or two lines, underlined when the frame has an action. setSpan places a view or hides it
 * with centerX -1, draw paints it centered on (centerX, centerY), and drawAll walks the list from
 * head to activeView. release drops the references, including the frame's transition.
 */
public final class PageView extends CacheEntry {
	/**
	 * Cache of page views.
	 */
	public static LruCache viewList = new LruCache(FM.highBit*4, "NView"); 
	//--Specialized members
	public Frame doc;
	public ResourceLoader imageSource;
	public Object image;
	public int halfWidth;
	public int halfHeight;
	public int centerY;
	public int centerX;
	public int startPos;
	public int endPos;
	public boolean highlight;
	//--Transient pointers
	public static PageView activeView;

	public final void release() {
		imageSource = null;
		image = null;
		doc.transition = null;
		doc = null;
	}

	// finds the space nearest the middle, for splitting a label into two lines
	private static int findSplitIndex(String text) {
		// i and len-i are checked moving outward from the middle, so "ab cd" splits at 2. The
		// first and last characters are never chosen, and -1 means a single line.
		int len = text.length()-1;
		for (int i = len/2; i > 0; i--) {
			if (text.charAt(i) == ' ') return i;
			if (text.charAt(len-i) == ' ') return len-i;
		}
		return -1;
	}

	public PageView(Frame doc) {
		this.doc = doc;
		String url = this.doc.imageUrl;
		if (null != url) {
			imageSource = ResourceLoader.get(url, false);
		}
		PageView.viewList.add(this);
		if (ensureImage()) return;
		String text = doc.getLabel();
		text = Util.truncate(text, 35);
		if (text == null) return;
		int w1 = 0;
		int w2 = 0;
		// wmax is a half-width floor of 14, or 1 for frames without an action.
		int wmax = 14;
		String desc = null;
		if (text != null) {
			int splitIndex = findSplitIndex(text);
			if (!doc.hasAction()) wmax = 1;
			if (splitIndex >= 0) {
				desc = text.substring(splitIndex+1, text.length());
				text = text.substring(0, splitIndex);
				w2 = Gfx.stringWidth(desc, 0) / 2;
				if (wmax < w2) wmax = w2;
			}
			w1 = Gfx.stringWidth(text, 0) / 2;
			if (wmax < w1) wmax = w1;
			// This adds one pixel of margin per side and makes the underline two pixels shorter
			// than the text: width 40 gives w1 20, wmax 21, an image 42 wide and a line from 2 to
			// 40.
			++wmax;
			--w1;
			--w2;
		}
		halfWidth = wmax;
		halfHeight = HtmlFormCanvas.perLine - 2;
		if (desc == null) halfHeight = HtmlFormCanvas.perLine/2;
		int y = HtmlFormCanvas.perLine*3/4;
		image = Gfx.createImage(wmax+wmax, halfHeight+halfHeight);
		if (null == image) return;
		Object graphics = Gfx.getGraphics(image);
		Util.setColor(graphics, this.doc.getBackgroundColor());
		Gfx.fillRect(graphics, 0, 0, wmax+wmax, halfHeight+halfHeight);
		Util.setColor(graphics, this.doc.getForegroundColor());
		Gfx.setDefaultFont(graphics);
		if (this.doc.hasAction()) {
			if (desc != null) {
				Gfx.drawLine(graphics, wmax-w1, y, wmax+w1, y);
				Gfx.drawLine(graphics, wmax-w2, y+halfHeight, wmax+w2, y+halfHeight);
			} else {
				Gfx.drawLine(graphics, wmax-w1, y+1, wmax+w1, y+1);
			}
		}
		if (desc != null) {
			Gfx.drawStringCenter(graphics, text, wmax, 0);
			Gfx.drawStringCenter(graphics, desc, wmax, halfHeight);
		} else {
			Gfx.drawStringCenter(graphics, text, wmax, 1);
		}
	}

	private final boolean ensureImage() {
		if (imageSource != null) {
			Object data = imageSource.getData();
			if (null != data) {
				image = data;
				// Halves round up, so a 31-pixel side gives 16. Clearing imageSource makes later
				// calls no-ops, while each draw still calls this so a late image replaces the
				// text.
				halfWidth = (1+imageSource.size[0]) / 2;
				halfHeight = (1+imageSource.size[1]) / 2;
				imageSource = null;
				return true;
			}
		}
		return false;
	}

	public final void setSpan(int startPos, int endPos, int offsetX, boolean highlight) {
		this.startPos = startPos;
		this.endPos = endPos;
		centerX = -1;
		if (activeView == null) {
			activeView = this;
		}
		// A view without an image, or with a span below Frame.minGap, keeps centerX -1 and is
		// skipped by draw. centerY is the sum of the ends over 2000, so 4000 and 8000 give 6.
		if (image == null || endPos - startPos < Frame.minGap) {
			return;
		}
		centerY = (startPos+endPos)/2000;
		centerX = offsetX;
		this.highlight = highlight;
	}

	public final void draw(Object graphics) {
		if (centerX < 0) return;
		ensureImage();
		int qy = centerY - halfHeight;
		int qx = centerX - halfWidth;
		Gfx.drawImage(graphics, image, qx, qy);
		if (highlight) {
			Util.drawBorder(graphics, qy-2, centerY+halfHeight+1, qx-2, centerX+halfWidth+1);
			Util.setColor(graphics, 1);
		}
	}

	public static void drawAll(Object graphics) {
		for (PageView page=(PageView)PageView.viewList.head; page != null; page = (PageView)page.next) {
			page.draw(graphics);
			if (page == activeView) break;
		}
	}

	public final int getSpanHeight() {
		return endPos - startPos;
	}
}

/*
 * A focusable entry on an HtmlFormCanvas form that holds a caption, optional link, help text and a
 * horizontal scroll offset. The constructor measures the caption to set width and contentHeight.
 * Entries whose link starts with "|T|" are bound to the canvas's formFields and draw a checkbox
 * showing whether that value is chosen. paint draws the caption and, when focused, a border,
 * and copies helpText into the shared HtmlFormCanvas.header. scrollX is kept between
 * minScrollX and 0 and is added to baseX to place the entry on screen.
 */
package unnamed;

public class MenuEntry {
	public HtmlFormCanvas canvas;

	public String caption, link, helpText;
	public int y;
	public boolean focused;
	/**
	 * width and contentHeight are in pixels; scrollX is a non-positive offset added to baseX, with
	 * minScrollX as its lower bound.
	 */
	public int width, baseX, scrollX, minScrollX, contentHeight, accessKey, styleFlags;
	public int[] colors;
	public boolean isSelectable() { return link != null; }

	public FileEntry field;
	public MenuEntry prev, next;

	public MenuEntry(HtmlFormCanvas canvas, String link, String helpText, int accessKey) {
		this.canvas = canvas;
		this.link = link;
		this.helpText = helpText;
		this.accessKey = accessKey;
	}
	public MenuEntry(HtmlFormCanvas canvas, String caption, String link, String helpText, int accessKey, int styleFlags, int[] colors) {
		this(canvas, link, helpText, accessKey);
		this.caption = caption;
		this.styleFlags = styleFlags;
		this.colors = colors;
		// Without a caption the width stays 0, and paint then draws nothing.
		if (this.caption == null) {
			this.width = 0;
		} else {
			// The height is the font height plus 2, and one more pixel when the entry has a link,
			// leaving room for the underline drawn by paintText.
			contentHeight = 2 + Gfx.fontHeight(styleFlags);
			if (isSelectable()) {
				contentHeight++;
			}
			// width ends up as the larger of the current width and the caption's measured width.
			int stringWidth = Gfx.stringWidth(caption, styleFlags);
			if (this.width < stringWidth) {
				this.width = stringWidth;
			}
			if (isOption()) {
				// option entries get room for a checkbox in front of the caption
				field = canvas.formFields;
				this.width += HtmlFormCanvas.perLine - 2;
			}
		}
	}
	public void setFocused(boolean v) {
		this.focused = v;
	}
	public String activate() {
		// Activating an option entry toggles its value in the form field, repaints, and returns an
		// empty string.
		if (field != null && link != null && link.startsWith("|T|")) {
			field.toggleValue(link.substring(3));
			repaint();
			return "";
		}
		return link;
	}
	public final void repaint() {
		canvas.repaint();
	}
	public boolean onKeyPress(int dx, int dy) {
		return false;
	}
	public boolean handleKey(int key, int type) {
		return false;
	}
	public final int getScreenX() {
		return baseX + scrollX;
	}
	public final void setScroll(int scrollX, int minScrollX) {
		this.scrollX = scrollX;
		this.minScrollX = minScrollX;
	}
	/**
	 * offset is a pixel offset into the entry. If the point it marks, less half a line, is
	 * within 4 px of the left edge, the scroll moves right but never past 0. Otherwise, if that
	 * point plus a line reaches visibleWidth, the scroll moves left. Example: baseX 0, scrollX
	 * -20, offset 10, perLine 16 gives x = -18, so scrollX becomes 2 and is then clamped to 0.
	 */
	public final void ensureVisible(int offset) {
		if (minScrollX > HtmlFormCanvas.visibleWidth - width - baseX) {
			minScrollX = HtmlFormCanvas.visibleWidth - width - baseX;
		}
		int x = baseX + offset + scrollX - HtmlFormCanvas.perLine / 2;
		if (x <= 4) {
			scrollX += 4 - x;
			if (scrollX > 0) {
				scrollX = 0;
			}
		} else {
			x += HtmlFormCanvas.perLine;
			if (x >= HtmlFormCanvas.visibleWidth) {
				scrollX += HtmlFormCanvas.visibleWidth - x;
			}
		}
	}
	/**
	 * The new offset is clamped to [minScrollX, 0], with 0 taking priority. The method returns
	 * false when the clamped value is unchanged, so callers can skip a repaint.
	 */
	public final boolean scrollBy(int scrollX) {
		int newScrollX = this.scrollX + scrollX;
		if (newScrollX < minScrollX) {
			newScrollX = minScrollX;
		}
		if (newScrollX > 0) {
			newScrollX = 0;
		}
		if (this.scrollX == newScrollX) {
			return false;
		}
		this.scrollX = newScrollX;
		return true;
	}
	// links starting with "|T|" mark option entries, which toggle a value of the form field
	public static boolean isOptionLink(String link) {
		return link != null && link.startsWith("|T|");
	}
	public final boolean isOption() {
		return isOptionLink(link);
	}
	public final int getSelectMode() {
		return field == null ? -1 : field.selectMode;
	}
	public final void paint(Object g, int y) {
		if (width <= 0) {
			return;
		}
		int x = getScreenX();
		Util.setColor(g, 0);
		if (isOption()) {
			// The caption moves right by perLine - 2, matching the width the constructor adds for
			// the checkbox.
			paintText(g, HtmlFormCanvas.perLine - 2 + x, y, false);
			Gfx.drawCheckbox(
					g,
					x,
					y + HtmlFormCanvas.perLine / 4 - 2,
					getSelectMode() == 2,
					field.containsValue(link.substring(3)));
		} else {
			paintText(g, x, y, isSelectable());
		}
		if (focused) {
			int dx = x + width;
			// The border starts two pixels left of x and ends one pixel past the right edge, so it
			// encloses the caption.
			Util.drawBorder(g, y - 1, (y + contentHeight) - 2 - 1, x - 2, dx + 1);
			HtmlFormCanvas.header = helpText;
		}
	}
	public void paintText(Object g, int x, int y, boolean underline) {
		if (caption.length() < 1) {
			return;
		}
		Gfx.setFont(g, styleFlags);
		if (colors == null) {
			Util.setColor(g, 0);
		} else {
			Util.setColor(g, colors);
		}
		if (underline) {
			// The underline sits three quarters of a line below y and spans exactly width pixels.
			int lineY = y + (HtmlFormCanvas.perLine * 3) / 4;
			Gfx.drawLine(g, x, lineY, x + width - 1, lineY);
		}
		// Bit 8 moves the caption down a quarter line and bit 16 moves it up. When either is set
		// together with bit 4, the caption moves 2 px further down.
		if (8 <= (styleFlags & 8)) {
			y += HtmlFormCanvas.perLine / 4;
		}
		if (16 <= (styleFlags & 16)) {
			y -= HtmlFormCanvas.perLine / 4;
		}
		if (0 < (styleFlags & 24) && 4 <= (styleFlags & 4)) {
			y += 2;
		}
		Gfx.drawStringLeft(g, caption, x, y);
	}
	public String toString() {
		return "TA-" + caption + (field == null ? "" : field.toString());
	}
}

/*
 * A text input entry in which caption holds the typed text, seeded from the bound FileEntry's
 * text. Phone digit keys are multi-tapped into a MultiTapKeypad kept in pendingKey until a commit
 * appends its character. A soft delete moves the last character to the front of pendingText, which
 * is drawn after the cursor, and typing that same character again takes it back. When focus is
 * lost, any pending key is committed and the caption is written back with field.setText.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public class InputField extends MenuEntry implements StringListener {

	private final void updateWidth() {
		if (autoWidth) {
			// Width only grows, to one line plus the width of caption and pendingText together.
			int added = HtmlFormCanvas.perLine + Gfx.stringWidth(new StringBuffer().append(caption).append(pendingText).toString(), 0);
			if (width < added) {
				width = added;
			}
		}
	}

	public boolean clearPending, autoWidth = true;
	public String pendingText = "";
	/**
	 * The mode is set from the constructor string: "AA" gives 0, "Aa" gives 1, "aa" gives 2, "AaA"
	 * gives 3, and other strings of two or more characters give -1. It is read by getInputMode and
	 * flipped by the '*' key.
	 */
	public int mode = 2;
	public MultiTapKeypad pendingKey;
	public static boolean charMode;

	public InputField(HtmlFormCanvas canvas, FileEntry field, String helpText, boolean password, String inputCase, int size) {
		super(canvas, field.getText(), "", helpText, -1, 0, null);
		this.field = field;
		// The default width is the canvas width less 10. A positive size caps it at
		// size*perLine/2 + 8 (4 and 16 give 40) and turns off growth.
		width = HtmlFormCanvas.viewWidth - 10;
		if (size > 0) {
			int sizeWidth = (size * HtmlFormCanvas.perLine) / 2 + 8;
			if (width > sizeWidth) {
				width = sizeWidth;
			}
			autoWidth = false;
		}
		updateWidth();
		contentHeight++;
		if (null != inputCase && inputCase.length() >= 2) {
			this.mode = inputCase.equals("AaA") ? 3 : "AAaa".indexOf(inputCase);
		}
	}
	public InputField(HtmlFormCanvas canvas, FileEntry field, String helpText, boolean password, String inputCase, int size, int unused2) {
		this(canvas, field, helpText, password, inputCase, size);
	}
	public final boolean isSelectable() {
		return true;
	}
	public final boolean hasPending() {
		return pendingText.length() > 0;
	}
	/**
	 * The last typed character decides first. A digit gives -1, a lowercase letter 2, and an
	 * uppercase letter 0, or 2 when mode is 1 or more. Otherwise mode 3 gives 0 and modes other
	 * than 1 return themselves. Mode 1 skips trailing spaces and gives 0 after a '.' or an empty
	 * caption, else 2. Example: "Hi. " gives 0.
	 */
	public final int getInputMode() {
		int idx = -1;
		if (caption != null) {
			idx = caption.length() - 1;
		}
		int col = -2;
		char last = '.';
		if (0 <= idx) {
			last = caption.charAt(idx);
			if ('0' <= last && last <= '9') {
				col = -1;
			}
			if ('A' <= last && last <= 'Z') {
				col = 0;
			}
			if ('a' <= last && last <= 'z') {
				col = 2;
			}
		}
		if (mode >= 1 && col == 0) {
			return 2;
		}
		if (col > -2) {
			return col;
		}
		if (mode == 3) {
			return 0;
		}
		if (mode != 1) {
			return mode;
		}
		// sentence mode: capitalize after a period
		while (idx >= 0 && (last = caption.charAt(idx)) == ' ') {
			idx--;
		}
		if (idx >= 0 && last != '.') {
			return 2;
		} else {
			return 0;
		}
	}
	public final boolean refresh() {
		updateWidth();
		super.ensureVisible(3 + Gfx.stringWidth(caption, 0));
		super.repaint();
		return true;
	}
	public String activate() {
		return "";
	}
	public void setFocused(boolean focused) {
		boolean oldFocused = this.focused;
		this.focused = focused;
		if (focused != oldFocused) {
			if (!focused) {
				commitPending();
				field.setText(caption);
			}
			super.repaint();
		}
	}
	public boolean onKeyPress(int dx, int dy) {
		// clearPending lasts for a single key press. A delete that comes right after a restored
		// character becomes a full delete.
		boolean tmpPending = clearPending;
		clearPending = false;
		if (dy != 0) {
			if (pendingKey == null) {
				return false;
			}
			// With dy > 0, an active pending key is committed and false is returned. dy < 0, or
			// dy > 0 with no key pending, moves the key's selection.
			if (dy > 0 && commitPending()) {
				return false;
			}
			pendingKey.move(dy);
		} else if (dx > 0) {
			// When no key is pending, a positive dx restores the first pendingText character
			// into the caption.
			if (!commitPending()) {
				if (hasPending()) {
					appendChar(pendingText.charAt(0));
					clearPending = true;
				}
			}
		} else {
			// dx below -1 always deletes outright. Otherwise the character is kept in
			// pendingText for restoring.
			deleteChar(tmpPending || dx < -1);
		}
		return refresh();
	}
	public final boolean handleKey(int key, int type) {
		if (handleKeyCode(key, type)) {
			return refresh();
		} else {
			return false;
		}
	}
	public final void appendChar(char ch) {
		// Typing the character at the head of pendingText consumes it, so the rest of the
		// soft-deleted text stays in place.
		if (hasPending() && pendingText.charAt(0) == ch) {
			pendingText = pendingText.substring(1);
		}
		caption = new StringBuffer().append(caption).append(ch).toString();
	}
	public final boolean commitPending() {
		if (pendingKey == null) {
			return false;
		} else {
			appendChar(pendingKey.currentChar());
			pendingKey = null;
			return true;
		}
	}
	public final void onValue(String v) {
		if (commitPending()) {
			refresh();
		}
	}
	private final void deleteChar(boolean fullDelete) {
		clearPending = false;
		// An active multi-tap key is cancelled first, so the caption is left untouched.
		if (pendingKey != null) {
			pendingKey = null;
		} else {
			int len = caption.length();
			if (len == 0) {
				return;
			}
			len--;
			if (!fullDelete) {
				// Example: caption "abc" with pendingText "d" becomes "ab" with pendingText "cd".
				pendingText = new StringBuffer().append(caption.substring(len)).append(pendingText).toString();
			}
			caption = caption.substring(0, len);
		}
	}
	public final boolean handleKeyCode(int keyCode, int type) {
		if (!charMode && keyCode == Canvas.KEY_STAR && mode >= 0) {
			// '*' sets mode to 2 minus the current input mode, so 0 and 2 swap and a digit context
			// (-1) gives 3. It returns false, so no refresh follows.
			mode = 2 - getInputMode();
			return false;
		} else {
			if (charMode) {
				if (keyCode >= 32 && keyCode <= 126) {
					appendChar((char) keyCode);
					return true;
				}
				return false;
			}
			if (keyCode == -33 && pendingKey != null) {
				appendChar(pendingKey.keyDigit());
				pendingKey = null;
				return true;
			}
			// '#' is handled as the key after '9'
			if (keyCode == Canvas.KEY_POUND) {
				keyCode = Canvas.KEY_NUM9 + 1;
			}
			// After the shift, keys '0' to '9' map to 0 to 9 and '#' maps to 10. Repeating the
			// same key cycles its characters; a different key commits the old one and starts a new
			// one.
			keyCode -= Canvas.KEY_NUM0;
			if (keyCode >= 0 && keyCode <= 10) {
				if (pendingKey != null && pendingKey.key == keyCode) {
					pendingKey.move(1);
				} else {
					commitPending();
					pendingKey = new MultiTapKeypad(keyCode, getInputMode());
				}
				new DelayedCall(this, 23, null);
				return true;
			}
			return false;
		}
	}
	public final boolean paintPending(Object g, int x, int y) {
		if (pendingKey == null) {
			return false;
		}
		pendingKey.paint(g, x, y);
		return true;
	}
	public final void paintText(Object g, int x, int y, boolean underline) {
		x++;
		int h = contentHeight - 4;
		int w = width - 3;
		Util.setColor(g, 5);
		Gfx.fillRect(g, x, y, w, h);
		Util.setColor(g, 1);
		int dx = x + w;
		Gfx.drawLine(g, x + 0, y + 0, dx, y + 0);
		Gfx.drawLine(g, x + 0, y + 0, x + 0, y + h);
		y++;
		Gfx.setDefaultFont(g);
		Util.setColor(g, 0);
		// drop leading characters until the text fits the box
		String disp = caption;
		int margin;
		// The loop ends once margin is non-negative. A margin above 2 is capped at 2 and used as
		// the left inset.
		for (margin = w - Gfx.stringWidth(disp, 0); margin < 0; margin = w - Gfx.stringWidth(disp, 0)) {
			disp = disp.substring(1);
		}

		if (margin > 2) {
			margin = 2;
		}
		x += margin;
		Gfx.drawStringLeft(g, disp, x, y);
		if (focused) {
			// The cursor, or the multi-tap wheel, is placed after the shown text. The wheel takes
			// 8 px.
			x += Gfx.stringWidth(disp, 0);
			if (paintPending(g, x, y)) {
				x += 8;
			} else {
				Util.setColor(g, 4);
				Gfx.drawLine(g, x, y + 1, x, (y + h) - 4);
			}
			x++;
			disp = pendingText;
			int size = disp.length();
			// pendingText is trimmed from its end until it fits before the box's right edge dx.
			while (size > 0 && Gfx.stringWidth(disp, 0) > dx - x) {
				disp = disp.substring(0, size - 1);
				size--;
			}
			if (size > 0) {
				Util.setColor(g, 4);
				Gfx.drawStringLeft(g, disp, ++x, y);
			}
		}
	}
}

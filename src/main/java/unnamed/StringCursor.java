/*
 * A character reader over a fixed string: readChar returns the character at position, records it
 * in the inherited lastChar and advances, while unreadChar steps position back one.
 */
package unnamed;

public final class StringCursor extends MarkupReader {
	public String text;
	public int length, position;

	public StringCursor(String text) {
		this.text = text;
		length = this.text.length();
	}
	public final int getPos() {
		return position;
	}
	public final int unreadChar() {
		return --position;
	}
	public final boolean isEof() {
		return position >= length;
	}
	public final char peekChar() {
		return text.charAt(position);
	}
	public final char readChar() {
		lastChar = peekChar();
		position++;
		return lastChar;
	}
	public final String sliceText(int startPos, int endPos) {
		if (startPos < 0) {
			startPos = 0;
		}
		// start is clamped up to 0 and end down to length.
		if (endPos > length) {
			endPos = length;
		}
		return text.substring(startPos, endPos);
	}
}

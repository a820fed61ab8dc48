/*
 * Base of the character readers that XmlTokenizer walks. Subclasses supply the position, single
 * characters and slices; this class adds the character loop, white space skipping, the folding of
 * text runs up to the next tag, and a short context for error messages.
 */
package unnamed;

public abstract class MarkupReader {
	public char lastChar;

	public abstract int getPos();
	// Steps back over the last character read
	public abstract int unreadChar();
	public abstract boolean isEof();
	public abstract char peekChar();
	public abstract char readChar();
	public abstract String sliceText(int from, int to);

	// The next character, or (char)-1 at the end
	public final char advanceChar() {
		if (isEof()) return (char) -1;
		return readChar();
	}

	// Reads past the characters that are white space (flag true) or not (flag false); the first
	// other character stays unread.
	public final void skipWhile(boolean flag) {
		while (!isEof() && (peekChar() <= ' ') == flag) readChar();
	}

	// The text up to the next '<', each run of white space folded to one space; a leading space is
	// kept only when spaceAllowed.
	public final String readText(boolean spaceAllowed) {
		StringBuffer text = new StringBuffer();
		boolean space = false;
		while (!isEof() && peekChar() != '<') {
			char c = readChar();
			if (c <= ' ') {
				space = true;
				continue;
			}
			if (space && (spaceAllowed || text.length() > 0)) text.append(' ');
			space = false;
			text.append(c);
		}
		if (space && (spaceAllowed || text.length() > 0)) text.append(' ');
		return text.toString();
	}

	public String getContext() {
		return sliceText(getPos() - 20, getPos());
	}
}

/*
 * An Expression token that holds a string; getString, getLength and isNonEmpty answer from it, and
 * tokens are equal when their texts match. removeText and insertText edit the text and then push
 * the token back onto the Expression stack.
 */
package unnamed;

public final class LiteralToken extends PlainMarkupReader {
	public String text;
	public int removedAt;

	public LiteralToken(String text) {
		removedAt = -1;
		this.text = text;
	}
	public final boolean equals(Object other) {
		return other instanceof LiteralToken ? text.equals(((LiteralToken) other).text) : false;
	}
	public final String getString() {
		return text;
	}
	public final int getLength() {
		return text.length();
	}
	public final boolean isNonEmpty() {
		return getLength() > 0;
	}
	// remembers where the needle was removed so insertText can put text there
	public final LiteralToken removeText(String needle) {
		// The assignment always runs, so removedAt becomes -1 when the needle is absent, and
		// insertText then appends.
		if (-1 < (removedAt = Util.indexOfFrom(text, needle, 0))) {
			text = new StringBuffer().append(text.substring(0, removedAt)).append(text.substring(removedAt + needle.length())).toString();
		}
		super.insert();
		return this;
	}
	public final LiteralToken insertText(String text) {
		if (removedAt < 0) {
			this.text = new StringBuffer().append(this.text).append(text).toString();
		} else {
			// Example: "abc" after removeText("b") is "ac" with removedAt = 1, and insertText("X")
			// then gives "aXc".
			this.text = new StringBuffer().append(this.text.substring(0, removedAt)).append(text).append(this.text.substring(removedAt)).toString();
		}
		super.insert();
		return this;
	}
}

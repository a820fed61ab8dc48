/*
 * Expression nodes form a circular doubly linked stack whose head is a static sentinel, and every
 * constructor call pushes the new node on top. parse scans the text, pushing backquoted literals,
 * integer tokens and operators, and raises the top node's depth on '('. After each character it
 * keeps reducing while the top is a PlainMarkupReader and the node below it evaluates to non-null.
 * A ')' lowers the first positive depth found and reduces again. The last remaining node is
 * popped, and its getString, getLength or isNonEmpty gives the answer; the base versions print a
 * failure code and return a default.
 */
package unnamed;

public class Expression {
	public static Expression sentinel = null;
	public Expression prev, next;
	public int depth;

	static {
		// The sentinel is built while the field is still null, so it links to itself and starts
		// the stack empty.
		sentinel = new Expression();
	}
	// every new node is pushed onto the circular stack headed by the sentinel
	public Expression() {
		if (sentinel == null) {
			prev = this;
			next = this;
		} else {
			insert();
		}
	}
	public final void insert() {
		next = sentinel.next;
		sentinel.next = this;
		prev = sentinel;
		next.prev = this;
	}
	public static Expression pop() {
		// On an empty stack the sentinel itself is returned after logging 2152, and its links stay
		// pointing at itself.
		Expression e = sentinel.next;
		sentinel.next = e.next;
		e.next.prev = sentinel;
		if (e == sentinel) {
			Util.logError(2152);
		} else {
			e.prev = null;
			e.next = null;
		}
		return e;
	}
	public static void reduce() {
		Expression e = sentinel;
		do {
			e = e.next;
			if (e.depth > 0) {
				e.depth--;
				while (canReduce()) {
				}
				return;
			}
		} while (e != sentinel);
		Util.logError(2154);
	}
	public static int size() {
		Expression e = sentinel;
		int count = 0;
		// The count walks prev links and stops after 21 nodes; a broken link gives -1.
		while ((e = e.prev) != sentinel) {
			if (e == null) {
				return -1;
			}
			if (count > 20) {
				break;
			}
			count++;
		}
		return count;
	}
	public Expression evaluate() {
		return null;
	}
	public static boolean canReduce() {
		Expression first = sentinel.next;
		if (!(first instanceof PlainMarkupReader)) {
			return false;
		} else {
			Expression second = first.next;
			// Reduction depends on the node below the top producing a non-null result from
			// evaluate; the base evaluate always returns null.
			return second == sentinel ? false : second.evaluate() != null;
		}
	}
	public boolean equals(Object other) {
		Util.checkCondition(false, 2155);
		return false;
	}
	public String getString() {
		Util.checkCondition(false, 2156);
		return "";
	}
	public int getLength() {
		Util.checkCondition(false, 2157);
		return 0;
	}
	public boolean isNonEmpty() {
		Util.checkCondition(false, 2158);
		return false;
	}
	private static Expression parse(String text) {
		Object token;
		boolean errorFree;
		int index;
		char ch;
		int i = 0;
		errorFree = true;
		for (int length = text.length(); i < length;) {
			token = null;
			ch = text.charAt(i++);
			if (ch == ' ') {
				continue;
			}
			if (ch == ')') {
				reduce();
			} else if (ch == '(') {
				// Parenthesis depth is stored on whichever node is on top at that moment.
				sentinel.next.depth++;
			} else if (ch == '`') {
				int offset = i;
				if (i >= length) {
					Util.logError(2167, text);
				} else {
					while (i < length && '`' != text.charAt(i++)) {
					}
					token = new LiteralToken(text.substring(offset, i - 1));
				}
			} else if ((index = Util.lastIndexOfChar("0123456789=!<>+-*/&|", ch)) < 0) {
				if (errorFree) {
					errorFree = false;
					Util.logError(2160, text.substring(i - 1));
				}
			} else if (index < 10) {
				// The index in the lookup string equals the digit value, so '7' starts an IntToken
				// of 7, and the following digits are appended to it.
				token = new IntToken(index);
				char c;
				for (; i < length && (c = text.charAt(i)) >= '0' && c <= '9'; i++) {
					((IntToken) token).appendDigit(c);
				}

			} else {
				char c;
				// doubled operators and those followed by '=' are marked by adding 100
				if (i < length && ((c = text.charAt(i)) == ch || c == '=')) {
					i++;
					ch += 100;
				}
				token = new OpExpr(ch);
			}
			do {
				if (!canReduce()) {
					break;
				}
			} while (true);
		}

		// Leftover nodes are discarded. An error is logged only when no unknown-character error
		// was reported earlier.
		if (size() != 1) {
			if (errorFree) {
				Util.logError(2162);
			}
			while (size() > 1) {
				pop();
			}
		}
		return pop();
	}
	public static String parseToString(String text) {
		return parse(text).getString();
	}
	public static int parseToLength(String text) {
		return parse(text).getLength();
	}
	public static boolean parseNonEmpty(String text) {
		return parse(text).isNonEmpty();
	}
}

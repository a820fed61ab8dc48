/*
 * Applies one operator to the operands on the expression stack and returns a new value token.
 * Arithmetic and bitwise cases combine getLength results, comparisons and logic return BoolValue,
 * and some cases treat two LiteralTokens as text.
 */
package unnamed;

public final class OpExpr extends Expression {
	public int op;

	public OpExpr(int op) {
		this.op = op;
	}

	public final Expression evaluate() {
		if (depth > 0) return null;
		// no left operand precedes the operator: prefix form
		boolean unary = !(next instanceof PlainMarkupReader);	
		if (unary) {
			if (0 > "!-&".indexOf((char)op)) {
				Util.logError(2164);
				return null;
			}
		}
		Expression right = null;
		Expression left = null;
		// The top of the stack is the right operand and the entry under it is discarded; only the
		// binary form then pops the left operand.
		right = pop();
		pop();
		if (!unary) {
			left = pop();
		}
		switch (op) {
		case  38: return unary? new LiteralToken(Util.urlEncode(right.getString())): new IntToken(left.getLength() & right.getLength());
		case  42: return new IntToken(left.getLength() * right.getLength());
		case  43: return (left instanceof LiteralToken && right instanceof LiteralToken)? ((LiteralToken)left).insertText(right.getString()): new IntToken(left.getLength() + right.getLength());
		case  45: return unary?
			 	new IntToken(0 - right.getLength()):
			 	((left instanceof LiteralToken && right instanceof LiteralToken)? ((LiteralToken)left).removeText(right.getString()):
			 				 new IntToken(left.getLength() - right.getLength()));
		// Division by zero logs 2165 and saturates by the sign of the dividend, so 7 gives
		// Integer.MAX_VALUE and -7 gives MIN_VALUE. Otherwise Java truncates, so -7/2 is -3.
		case  47: {
			int dividend = left.getLength();
			int divisor = right.getLength();
			if (divisor == 0) {
				Util.logError(2165);
				return new IntToken(dividend >= 0? Integer.MAX_VALUE: Integer.MIN_VALUE);
			}
			return new IntToken(dividend / divisor);
		}
		case  60: return new BoolValue(left.getLength() < right.getLength());
		case  62: return new BoolValue(left.getLength() > right.getLength());
		case 124: return new IntToken(left.getLength() | right.getLength());
		case 133: return new BoolValue(!left.equals(right));
		case 138: return new BoolValue(left.isNonEmpty() && right.isNonEmpty());
		case 160: return new BoolValue(left.getLength() <= right.getLength());
		case 161: return new BoolValue(left.equals(right));
		case 162: return new BoolValue(left.getLength() >= right.getLength());
		case 224: return new BoolValue(left.isNonEmpty() || right.isNonEmpty());
		case  33: return new BoolValue(!right.isNonEmpty());
		default: break;
		}
		// Unknown codes log 2166 and yield false.
		Util.logError(2166);
		return new BoolValue(false);
	}
}

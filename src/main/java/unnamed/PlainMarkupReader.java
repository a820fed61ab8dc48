/*
 * Base of the value tokens on the Expression stack (IntToken, LiteralToken, BoolValue); canReduce
 * and OpExpr take an instance of it for "a value".
 */
package unnamed;

public abstract class PlainMarkupReader extends Expression {
}

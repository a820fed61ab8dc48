/*
 * Markup token holding a decimal number built digit by digit; for example, value 1 followed by '2'
 * and '3' becomes 123. Its reported length is the value itself, and equality compares values.
 */
package unnamed;

public final class IntToken extends PlainMarkupReader
{
	public int value;

	public IntToken( int initialValue )
	{
		value = initialValue;
	}

	public final void appendDigit( char digit )
	{
		this.value *= 10;
		this.value += (digit - '0');
	}

	public final boolean equals( Object that )
	{
		if (!(that instanceof IntToken)) return false;
		return value == ((IntToken) that).value;
	}

	public final String getString()
	{
		return String.valueOf(value);
	}

	public final int getLength()
	{
		return value;
	}

	public final boolean isNonEmpty()
	{
		return value > 0;
	}
}

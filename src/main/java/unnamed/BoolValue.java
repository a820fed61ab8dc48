/*
 * Boolean value stored in docIsPlain; getString and getLength give "1"/"0" and 1/0, and equals
 * compares only the flag.
 */
package unnamed;

// Boolean value; its string and numeric forms are "1"/"0" and 1/0.
public final class BoolValue extends PlainMarkupReader {

	public boolean docIsPlain;
	public BoolValue(boolean value){
		docIsPlain=value;
	}

	public final boolean equals(Object obj){
		if(!(obj instanceof BoolValue)) return false;
		return docIsPlain == ((BoolValue)obj).docIsPlain;
	}
	public final String getString(){
		return String.valueOf(getLength());
	}
	public final int getLength(){
		return docIsPlain?1:0;
	}
	public final boolean isNonEmpty(){
		return docIsPlain;
	}

}

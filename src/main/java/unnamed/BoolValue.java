/*
 * Boolean value stored in value; getString and getLength give "1"/"0" and 1/0, and equals
 * compares only the flag.
 */
package unnamed;

// Boolean value; its string and numeric forms are "1"/"0" and 1/0.
public final class BoolValue extends PlainMarkupReader {

	public boolean value;
	public BoolValue(boolean value){
		this.value=value;
	}

	public final boolean equals(Object obj){
		if(!(obj instanceof BoolValue)) return false;
		return value == ((BoolValue)obj).value;
	}
	public final String getString(){
		return String.valueOf(getLength());
	}
	public final int getLength(){
		return value?1:0;
	}
	public final boolean isNonEmpty(){
		return value;
	}

}

/*
 * Builds the character list for one phone key from keyChars, cutting letter keys down to a run of
 * one case plus the other. pos is a cursor that move steps through cyclically, currentChar reads
 * the choice, and paint draws every character as a column with the current one in the middle.
 */
package unnamed;

// Multi-tap character wheel for one phone key: holds the key's characters and draws them as a vertical strip around the current one.
public final class MultiTapKeypad {

	public static final int cellHeight=HtmlFormCanvas.perLine-1; // Height of one character cell
	public String chars; // Characters of this key
	public int pos; // Index of the current character
	public int numChars;
	public int key; // Key number; 10 is the extra key

	public static final String[] keyChars={"0-+<=>", "1.,@?!*#/:;&\"'()^_-+<=>", "2abcABCabc2", "3defDEFdef3",
			"4ghiGHIghi4", "5jklJKLjkl5", "6mnoMNOmno6", "7pqrsPQRSpqrs7", "8tuvTUVtuv8", "9wxyzWXYZwxyz9", ". #"};

	// mode -1 starts at the first character; mode 0 picks the upper-case set of a letter key.
	public MultiTapKeypad(int key, int mode){
		String s=keyChars[key];
		int start=0;
		int initPos=0;
		if(mode!=-1){
			// In any mode other than -1, key 1 has its first four characters replaced by ".,@1".
			if(key==1) s=".,@1"+s.substring(4);
			else initPos++;
		}
		if(key>=2 && key<=9){
			int letters=4;
			if(key==7 || key==9) letters++;
			if(mode==0){
				start=letters;
				initPos=0;
			}
			// Keeps letters*2-1 characters; key 2 gives "2abcABC" starting on 'a', or "ABCabc2" in
			// mode 0 starting on 'A'.
			s=s.substring(start, start+letters*2-1);
		}
		chars=s;
		numChars=s.length();
		pos=initPos;
		this.key=key;
	}

	public final char currentChar(){
		return chars.charAt(pos);
	}

	public final char keyDigit(){
		if(key>9) return ' ';
		return (char)(key+'0');
	}

	// Moves through the characters, wrapping at both ends.
	public final void move(int step){
		if((pos+=step)<0) pos=numChars-1;
		else if(pos>=numChars) pos=0;
	}

	public final void paint(Object gr, int x, int y){
		int boxH=numChars*cellHeight+2;
		int boxW=1+cellHeight*4/5;
		// Starts half the column above y, so the middle cell sits at y.
		int top=y-numChars/2*cellHeight;
		Util.setColor(gr, 1);
		Gfx.fillRect(gr, x+1, top-1, boxW+1, boxH+1); // Shadow
		Util.setColor(gr, 5);
		Gfx.fillRect(gr, x, top-2, boxW, boxH);
		Util.setColor(gr, 0);
		x++;
		// Starts half the list before pos, wrapping around, so that pos is drawn in the middle
		// cell.
		int i=pos-numChars/2; // Current character drawn in the middle
		if(i<0) i+=numChars;
		int first=i;
		do{
			Gfx.drawChar(gr, chars.charAt(i++), x, top);
			top+=cellHeight;
			if(i>=numChars) i=0;
		}while(i!=first);
	}
}

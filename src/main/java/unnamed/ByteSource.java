/*
 * Keeps fetched bytes in a fixed 8192-byte buffer with a read cursor pos, and decodes them as
 * UTF-8 characters for the markup reader it extends. open chooses the source type from the URL.
 * "fake:" URLs load bundled resources; the others are expanded through a root page attribute and
 * fetched over HTTP. A bad URL yields a plain ByteSource whose state stays -2. Subclasses override
 * fill to append to the buffer and advance state, and readers consume from pos up to filled.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import survol.FM.FM;

public class ByteSource extends MarkupReader
{
	public String location;
	public int filled;
	public byte [] buffer = new byte[8192];
	public byte lastByte;
	public int pos, markPos=0;

	// below 0 an error, 0 open, 1 complete
	public int state=-2;
	public String message;

	public final boolean isOk() { return state>=0; }
	public final boolean isOpen() { return state==0; }
	public final boolean isFailed() { return state==-1; }

	public final String stateName()
	{
		// State -2 returns the whole string, and each higher state drops one more leading letter,
		// so state 1 gives "s".
		return "fris".substring(state+2);
	}

	public final String errorMessage() { return isOk() ? message : "Err: "+message; }

	public InputStream input;
	public String postBody;

	public void close()
	{
		if (input != null)
			try { input.close(); } catch(IOException e) {}

		// Decrements the open-sources counter that the subclass constructors increment.
		AppScreen.busyCounters[8] --; // open sources
	}

	public final String decode( String charSet )
	{
		try
		{
			return charSet==null ? new String(buffer,0,filled) :
				new String(buffer,0,filled,charSet);
		}
		catch(UnsupportedEncodingException e) {}
		return null;
	}

	public int fill() { return -2; } // for overriding

	public final boolean hasEnoughData()
	{
		// Only an open source is filled. Once the state is final, any unread bytes count as
		// enough.
		if (state==0) fill();

		return state!=0
			|| filled-pos >= 1024;
	}

	public final int freeSpace()
	{
		return 8192-filled;
	}

	public final int getPos() { return pos; }

	/**
	 * Rewinds pos to where the last readChar started, which undoes that read, and returns that
	 * position.
	 */
	public final int unreadChar()
		{ return pos = markPos; }

	public final boolean isEof() { return (pos>=filled); }

	private final byte readByte()
	{
		if (isEof())
		{
			return lastByte=-1;
		}
		else
			return lastByte=buffer[pos++];
	}

	private final char readUtf8Cont( int data )
	{
		return (char)(data<<6 | (readByte() & 0x3f));
	}

	public final char peekChar()
	{
		int tmp = pos;
		char result = readChar();
		pos = tmp;
		return result;
	}

	public final char readChar()
	{
		markPos = pos;

		int value = (0xff & readByte());
		if (value == 0xFFFF) return '\uFFFF';

		// Lead bytes below 0xC0 are single characters. Bytes 0xC0 to 0xDF start two-byte
		// sequences, and higher bytes start three-byte sequences, with each continuation adding
		// six bits. Example: C3 A9 gives (0x03<<6)|0x29 = 0xE9.
		if (value < 0xC0) return (char) value;
		if (value < 0xE0) return readUtf8Cont(value & 0x1f);

		return readUtf8Cont(readUtf8Cont(value & 0xf));
	}

	public final String sliceText( int from, int to )
	{
		if (from<0) from=0;
		if (to>filled) to=filled;

		StringBuffer result = new StringBuffer( to-from );

		// Moves pos temporarily to walk the slice with advanceChar, then restores it so the
		// caller's position is unchanged.
		int tmp = pos;
		pos = from;
		while (pos < to)
			result.append(super.advanceChar());
		pos = tmp;

		return result.toString();
	}

	/**
	 * Returns the raw text from pos up to the end tag that closes the element just read, and reads
	 * past that end tag. Inner elements are counted, so their end tags stay in the text. Null
	 * when the data ends first.
	 */
	public final String readUntilEndTag()
	{
		while (isOpen()) fill();

		int depth = 0;
		for (int i = pos; i < filled; i++)
		{
			if (buffer[i] != '<' || i+1 >= filled) continue;

			int end = i;
			while (end < filled && buffer[end] != '>') end++;
			if (end >= filled) return null;

			if (buffer[i+1] == '/')
			{
				if (--depth < 0)
				{
					String text = sliceText(pos,i);
					pos = end+1;
					return text;
				}
			}
			else if (buffer[i+1] != '!' && buffer[i+1] != '?' && buffer[end-1] != '/')
				depth ++;
		}
		return null;
	}

	public final String getContext()
	{
		return super.getContext()
			+"(" + Util.truncate(location, 10);
	}

	public static String extraQuery = null;

	public static ByteSource open( String url, int flags )
	{
		ByteSource source = openInternal(url,flags);

		// A source that opens successfully gets a first fill right away, so data may already be
		// buffered when open returns.
		if (source != null)
			if (source.state == 0)
				source.fill();

		return source;
	}

	private static ByteSource openInternal( String url, int flags )
	{
		int m = url.indexOf(":");
		int q = url.indexOf("?");

		// A URL needs a ':' followed by at least four characters; otherwise an empty ByteSource is
		// returned.
		if (m<0 || m>url.length()-5)
		{
			Util.logError(1501,url);
			return new ByteSource();
		}

		if (url.startsWith("fake:"))
			return new ResourceSource(url.substring(5 + (url.charAt(5)=='/' ? 1 : 0)));

		String separator = "&";
		// extraQuery is joined with '?' when the URL has no query yet, and with '&' otherwise.
		if (q < 0) { q = url.length(); separator = "?"; }

		if (extraQuery != null) url += separator + extraQuery;

		String postContent = null;

		// a leading '!' sends the query part as POST content
		if (url.charAt(0)=='!')
		{
			url = url.substring(1);
			m --;

			// Example: "!a:/x?p=1" has q 5. Dropping the '!' makes the URL "a:/x?p=1",
			// substring(5) gives POST content "p=1\n", and cutting at 4 leaves the URL "a:/x".
			postContent = url.substring(Math.min(q,url.length())) + "\n";
			q --;
			url = url.substring(0,q);
		}

		if (ConfigReader.starEnabled)
			FM.print(postContent!=null ? (url+" +"+postContent.length()) : url);

		url = resolveUrl(url,flags);

		// A null result means no connection could be made, which openConnection may retry. An
		// empty result yields an empty source.
		if (null == url) return null;
		if (url.length()==0) return new ByteSource();

		return new HttpSource(url,postContent);
	}

	public static String resolveUrl( String url, int flags )
	{
		// the part before ':' names a root page attribute holding the base address

		int m = url.indexOf(":");
		if (m<1) return "";

		Frame root = Navigator.rootPage;

		String macro = url.substring(0,m);
		String expanded = root.getAttributeValue(macro);

		if (null == expanded)
		{
			Util.logError(1502,url);
			// A missing base address is logged. The method returns "" once the root request state
			// is above 1, and null before that.
			return (root.request.state > 1
				? "" : null);
		}

		if (!AppScreen.hasMemoryHeadroom(flags)) return null;

		// The base address is followed by everything after the first ':', so "a:/x" becomes the
		// value of attribute "a" plus "/x", then passed through fixUrl.
		return FM.fixUrl(new StringBuffer(expanded).append(url.substring(m+1)).toString());
	}
}

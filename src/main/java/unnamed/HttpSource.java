/*
 * Opens an HTTP connection in the constructor, sends an optional form-encoded POST body, and
 * checks the response code and length. It leaves state at 0 only when the body can be read. fill
 * copies the body into the 8192-byte buffer: a known length is read in bulk, capped by what
 * remains, and an unknown length is read byte by byte until the free space is used. closeWith
 * releases the stream and connection whenever state leaves 0. openCount is static and shared by
 * every instance.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

import survol.FM.FM;

public class HttpSource extends ByteSource
{
	public HttpConnection conn;
	/**
	 * Bytes of the body still to read, or -1 while the length is unknown.
	 */
	public int remaining = -1;
	public static int openCount;

	public HttpSource( String url, String postContent )
	{
		location = url;
		postBody = postContent;

		AppScreen.busyCounters[8] ++; // open sources
		state = -1;

		// While openCount is exactly 1, no connection is opened and state stays -1.
		if (1 == openCount)
			FM.print("IDH throtl");
		else try
		{
			openCount ++;
			conn = (HttpConnection) Connector.open(location);
			if (2 == ++openCount)
				{ FM.print("IDH UNthrotl"); AppScreen.navigator.resetView(); }

			if (conn == null)
				{ Util.logError(1609,location); }
			else
			{
			AppScreen.busyCounters[9] ++; // open HTTP connections

			if (postBody != null)
			{
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				byte [] payload = postBody.getBytes();
				conn.setRequestProperty("Content-Length",String.valueOf(payload.length));

				OutputStream out = ((OutputConnection) conn).openOutputStream();
				out.write(payload);
				out.close();
			}

			input = ((InputConnection) conn).openInputStream();

			if (input != null)
			{
				int code = conn.getResponseCode();
				// Any non-2xx code fails. Codes above 501 set state -1 and all others set -2, a
				// difference that isFailed and stateName expose: 404 gives -2, while 503 gives -1.
				if (code/100 != 2)
				{
					Util.logError(1606,String.valueOf(code)+" on "+location);

					state = -2;
					if (code > 501) state = -1;
					message = "status "+code;
				}
				else
				{
					remaining = (int) ((ContentConnection) conn).getLength();
					state = 0;

					// Longer bodies are cut to the buffer size, except that a PNG which would be
					// cut is rejected instead.
					if (remaining > 8192)
					{
						Util.logError(1511);
						remaining = 8192;
						if (location.indexOf(".png") > 0)
							{ state = -2; message = "file size"; }
					}
				}

			}
			}
		}
		catch(IOException e) { Util.logError(1603,location+e); }
		catch(Throwable e) { AppScreen.logError(e,1607); }

		closeWith(state); // closes the streams unless the response is usable
	}

	private final int closeWith( int code )
	{
		state = code;

		if (state != 0)
		try
		{
			if (input != null) { input.close(); input = null; }

			if (conn != null) { conn.close(); conn = null; AppScreen.busyCounters[9] --; }
		} catch(IOException e) {}

		return state;
	}

	public final void close()
	{
		if (state == 0)
			closeWith(-1);
		super.close();
	}

	public final int fill()
	{
		int count=remaining;

		// A known length of zero, or a known length fully read, marks the source complete.
		if (count==0)
			return closeWith(1);

		if (count < 0)
			count = super.freeSpace();

		if (count<=0)
			return closeWith(state);

		try {

		if (remaining < 0) // unknown content length: read byte by byte
		{
			int limit=count;

			for (count=0; count < limit; )
			{
				int value = input.read();
				if (value < 0) break;
				buffer[filled+(count++)] = (byte) value;
			}

			// Filling the whole free space leaves no way to tell whether more bytes followed, so
			// this is logged.
			if (count==limit)
			{
				Util.logError(1511);
			}

			// A body of unknown length is read in a single pass, so the source is marked complete
			// after it.
			state = 1;
		}
		else
		{
			if (count > remaining) count = remaining;
			count = input.read(buffer,filled,count);
		}

		}
		catch(Throwable e) { AppScreen.logError(e,1608); count=-1; }

		// A failed or empty read completes the source if anything was buffered, and otherwise
		// fails it with -1.
		if (count <= 0)
			if (filled>0)
				return closeWith(1);
			else
				return closeWith(-1);

		filled += count;

		// Example: for a length of 3000, a first read of 2000 leaves 1000 and state stays 0. The
		// next read of 1000 brings it to 0 and sets state 1.
		if (0==(remaining -= count))
			state = 1;

		return closeWith(state);
	}
}

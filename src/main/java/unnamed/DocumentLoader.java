/*
 * Streams an XML document from a ByteSource and builds a tree of Frame objects under the owner
 * frame. run opens the connection, removes the owner's old children, then pulls tokens from an
 * XmlTokenizer. Tags are ignored until an "hie" tag is seen. After that, each "n" start tag
 * creates a child frame through newPage, attributes go to the frame on top of a per-level stack,
 * and "cp" elements set named values on that frame. Every exit from run decrements the busy
 * counter it incremented, and a successful finish binds the owner to the current page.
 */
package unnamed;

import survol.FM.FM;

public class DocumentLoader extends ResourceThread
{
	public Frame owner;
	public int depth;
	public boolean matched;
	/**
	 * Holds one frame per nesting level, indexed by level minus depth. Slot 0 is always the owner,
	 * so the 15 entries allow 14 nested levels below it.
	 */
	public Frame [] stack;

	public static final String [] tagNames = { "n", "hie", "cp" };

	public DocumentLoader( Frame owner, String url, int flags )
	{
		super(url,flags,owner.request);
		this.owner = owner;
		this.depth = owner.depth;
	}

	/**
	 * A cleared owner request, or a request state of zero or below, counts as cancellation: it
	 * aborts with status 1024 and returns true so run stops.
	 */
	private final boolean isAborted()
	{
		if (owner.request == null || owner.request.state <= 0)
			{ abort(1024); return true; }

		return false;
	}

	/**
	 * Disposes the children under the navigator lock so painting never sees a half-removed tree. When
	 * the request is already gone, only the connection is closed.
	 */
	private final void abort( int status )
	{
		synchronized (AppScreen.navigator)
		{
			if (owner.request != null)
			{
				owner.dispose(false);
				finish(status,true,null);
			}
			else if (null != connection)
				{ connection.close(); }
		}

		FM.print("LN.abort "+status);
	}

	public final boolean finish( int status, boolean failed, String message )
	{
		super.finish(status,failed,message);
		// Runs after the base finish, so the callback has already been notified when the request
		// body receives the message.
		owner.request.body = message;

		if (!failed)
		{
			AppScreen page = AppScreen.currentPage();
			if (page != null) page.bindSite(owner);
		}

		return true;
	}

	public final void run()
	{
		AppScreen.busyCounters[3] ++;

		try {

		if (isAborted())
			{ AppScreen.busyCounters[3] --; return; }

		if (super.openConnection())
			{ AppScreen.busyCounters[3] --; return; }

		if (isAborted())
			{ AppScreen.busyCounters[3] --; return; }

		parser = new XmlTokenizer(connection);

		int level = depth;

		stack = new Frame[ 15 ];
		stack[0] = owner;

		if (owner.firstChild != null)
			synchronized (AppScreen.navigator) { owner.dispose(false); }

		while (true)
		{
		if (isAborted())
			{ AppScreen.busyCounters[3] --; return; }

		// Waits until at least 1024 unread bytes are buffered or the source is no longer open.
		// Each empty wait uses up one retry, and running out ends the load with status 1023.
		if (!connection.hasEnoughData())
		{
			if (super.waitRetry())
				{ finish(1023,true,"not ready");
				  AppScreen.busyCounters[3] --; return; }
			continue;
		}

		if (!parser.nextToken()) continue;

		// A token with no tag name is taken as the end of input and counts as success.
		if (parser.tagName == null)
		{
			finish(0,false,null);
			AppScreen.busyCounters[3] --; return;
		}

		int tag = parser.findTag(tagNames);
		if (tag < 0) continue;

		int kind = parser.tagKind;

		if (tag == 1) matched = true;

		if (!matched) continue;

			// "cp" element: a named value for the current frame
			if (tag > 1)
			{
				if (kind <= 0) Util.logError(1004);

				String name = parser.getAttribute("name");
				if (name == null)
					{ finish(1002,false,"XML syntax");
					  AppScreen.busyCounters[3] --; return; }

				// A null value means the element text could not be read, which ends the load with
				// status 1022.
				String value = connection.readUntilEndTag();
				if (null == value)
				{
					finish(1022,false,"XML syntax");
					AppScreen.busyCounters[3] --; return;
				}

				stack[level-depth].applyAttribute(name,value);
				continue;
			}

			int slot = level - depth;
			Frame frame = stack[slot];

			// kind -1 is a closing tag and pops one level. Popping below the starting depth ends
			// the load, and succeeds only when the closing tag was "hie". Example: with depth 2
			// and level 2, a closing "hie" leaves level 1, which is below 2, so finish(0) runs.
			if (kind == -1)
			{
				level --;

				if (level < depth)
				{
					if (tag == 1)
						finish(0,false,null);
					else
						finish(1005,false,"XML syntax");

					AppScreen.busyCounters[3] --; return;
				}

				continue;
			}

		if (tag == 0)
		{
			// An "if" attribute makes the element conditional. "x" keeps it only when the current
			// frame has a value for x, and "!x" keeps it only when it has none.
			String cond = parser.getAttribute("if");

			if (cond != null)
			{
				boolean equal = !cond.startsWith("!");
				String arg = equal ? cond : cond.substring(1);

				boolean ready = frame.hasValue(arg);
				if (equal ? !ready : ready) continue;

				arg = null;
			}

			// At slot 14, the push below would write to index 15, which is past the end of the
			// stack.
			if (slot >= 14)
			{
				finish(1004,false,"XML syntax"); // nesting too deep
				AppScreen.busyCounters[3] --; return;
			}

			if (slot > 10) FM.print("LEVs="+slot+" in "+url);

			frame = AppScreen.navigator.newPage();
			if (null == frame)
			{
				try { AppScreen.logError(null,1025); }
				catch(Throwable e) { FM.print(e.toString()); }
				abort(1019); AppScreen.busyCounters[3] --; return;
			}

			stack[slot].addChild(frame);
			owner.request.index ++;

			level ++;
			stack[level-depth] = frame;
		}

		if (frame != null)
			frame.setAttributes(parser.attributes,url.startsWith("fm:"));

		// kind 0 pops at once any level pushed for this element, so it never receives children.
		if (kind == 0) level --;
		}

		} // top try
		catch(Throwable e)
		{
			// Any unexpected error is logged with status 1025, and the load is aborted with status
			// 1019.
			try { AppScreen.logError(e,1025); }
			catch(Throwable ee) { FM.print(ee.toString()); }
			abort(1019); AppScreen.busyCounters[3] --; return;
		}
	}
}

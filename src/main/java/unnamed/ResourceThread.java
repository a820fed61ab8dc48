/*
 * Runs a background load: it opens a ByteSource for the URL, keeps filling it until it stops being
 * open, and then reports through finish. finish records the status, logs any non-zero status
 * except 1020, closes the connection, and passes the source's state name to the callback.
 * Subclasses reuse openConnection, waitRetry and finish in their own loops. All waits of one
 * thread share the single retries count.
 */
package unnamed;

public class ResourceThread extends Thread
{
	public String url;
	public int flags;
	public ByteSource connection;
	public XmlTokenizer parser;
	public StringListener callback;

	public int retries = 100;
	public int status = -1;

	public ResourceThread( String url, int flags, StringListener callback )
	{
		this.url = url;
		this.flags = flags;
		this.callback = callback;
	}

	public final boolean waitRetry()
	{
		// The count is decremented before the test, so the default of 100 allows 99 sleeps of 100
		// ms before giving up.
		if (-- retries <= 0) return true;

		try { Thread.sleep(100); }
		catch (InterruptedException e) {}

		return false;
	}

	public final boolean openConnection()
	{
		// Opening is retried only when flags is zero or below and the platform is not the special
		// one. Otherwise a null source fails at once with status 1020.
		while (null == (connection = ByteSource.open(url,flags)))
			if (flags > 0 || AppScreen.isSpecialPlatform() || waitRetry())
				return finish(1020,true,"no connection");

		// Returns true whenever the load has already been finished, which tells callers to stop.
		if (!connection.isOk())
			return finish(1022,connection.isFailed(),connection.errorMessage());

		return false;
	}

	public boolean finish( int status, boolean failed, String message )
	{
		this.status = status;

		if (status != 0)
		if (status != 1020)
			Util.logError(status,url);

		if (connection != null) connection.close();

		if (callback != null)
		{
			String param = "ris";
			// "ris" matches what stateName returns for state -1, and is used when no source was
			// ever opened.
			if (connection != null) param = connection.stateName();
			callback.onValue(param);
		}

		return true;
	}

	public void run()
	{
		AppScreen.busyCounters[2] ++;

		try {

		if (openConnection())
			{ AppScreen.busyCounters[2] --; return; }

		while (true)
		{
			if (!connection.isOpen())
			{
				finish(connection.isOk() ? 0 : 1022,connection.isFailed(),connection.errorMessage());
				break;
			}

			// The loop continues while data arrives. Only when hasEnoughData stays false and the
			// retries run out does the thread finish with status 1020.
			if (connection.hasEnoughData() || !waitRetry()) continue;

			finish(1020,true,"not ready");
			AppScreen.busyCounters[2] --; return;
		}

		} catch(Throwable e) { AppScreen.logError(e,1026); finish(1026,false,"unknown"); }

		AppScreen.busyCounters[2] --;
	}
}

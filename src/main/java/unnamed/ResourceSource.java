/*
 * Reads a resource bundled with the application, named by the URL minus its query part, into the
 * buffer in a single fill call. readString drains the source and decodes the bytes as UTF-8, falls
 * back to the alternate charset name and then the platform default, and closes the source.
 */
package unnamed;

import java.io.IOException;

import survol.FM.FM;

public class ResourceSource extends ByteSource
{
	public ResourceSource( String name )
	{
		int pos = name.indexOf("?");
		if (pos> -1) name = name.substring(0,pos);

		location = name;
		AppScreen.busyCounters[8] ++; // open sources

		input = getClass().getResourceAsStream("/"+location);

		if (ConfigReader.starEnabled) FM.print("JAR:"+location);

		if (input == null)
		{
			Util.logError(1510,location);
			state = -1;
		}
		else
			{ state = 0; }
	}

	/**
	 * Reads until the buffer is full or the stream ends. An empty resource fails with -1, and a
	 * read error, or a PNG that fills the buffer, fails with -2.
	 */
	public final int fill()
	{
		int count = -1;

		try
		{
			while (true)
			{
				count = super.freeSpace();
				if (count > 0) count = input.read(buffer,filled,count);
				if (count <= 0) break;
				filled += count;
			}

			// A full buffer may mean the resource was cut short, which is fatal only for PNG
			// files.
			if (super.freeSpace()==0)
			{
				Util.logError(1511);

				if (location.indexOf(".png") > 0)
					{ state = -2; return -2; }
			}
		}
		catch(IOException e)
			{ AppScreen.logError(e,1516); state = -2; return -2; }

		if (filled == 0)
		{
			Util.logError(1508,location);
			state = -1;
			return -1;
		}

		state = 1;
		return 1;
	}

	public final String readString()
	{
		while (super.isOpen()) fill();

		String text = null;

		if (super.isOk())
			Util.checkCondition(null != (text = super.decode("UTF-8"))
				|| null != (text = super.decode("UTF8"))
				|| null != (text = super.decode(null)),
					1504);
		else
			FM.print("no "+location);

		close();

		return text;
	}
}

/*
 * Loads a resource like its base class, and on a status-0 finish asks the current page to repaint
 * when its being a PageFrame matches forPage. For non-frame pages this is skipped on the special
 * platform.
 */
package unnamed;

public final class ListingThread extends ResourceThread
{
	public final String toString() { return "LI-"+url; }

	public boolean forPage;

	public ListingThread( String url, boolean forPage, int flags, StringListener callback )
	{
		super(url,flags,callback);
		this.forPage = forPage;
	}

	public final boolean finish( int status, boolean failed, String message )
	{
		boolean done = super.finish(status,failed,message);

		if (status == 0)
		{
			AppScreen page = AppScreen.currentPage();
			boolean isFrame = page instanceof PageFrame;

			if (isFrame == forPage)
				if (isFrame || !AppScreen.isSpecialPlatform())
					page.needsRepaint = true;
		}

		return done;
	}
}

/*
 * Draws into two off-screen images in turn. beginFrame hands out the graphics of the active
 * buffer. endFrame draws all views and the cursor into it, flips activeIndex and requests a
 * repaint. paintContent copies the other, finished buffer to the screen below the header. The
 * shared pending counter keeps a paint from copying while a frame is being drawn. Pointer presses,
 * drags and releases become scroll steps.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import survol.FM.FM;

public class DoubleBufferCanvas extends RenderCanvas
{
	public Image [] images;
	public Graphics [] graphics;

	public int activeIndex = 0;
	public Graphics current;

	private final boolean hasBuffers()
	{
		return graphics!=null && graphics[0]!=null && graphics[1]!=null;
	}

	private final void ensureBuffer( int n )
	{
		// Both buffers are viewWidth by visibleHeight. Creation can fail, so callers check
		// hasBuffers afterwards.
		if (null == images[n])
			images[n] = Image.createImage(HtmlFormCanvas.viewWidth,HtmlFormCanvas.visibleHeight);

		if (null == graphics[n] && null != images[n])
			graphics[n] = images[n].getGraphics();
	}

	public final boolean initBuffers()
	{
		if (hasBuffers()) return true;

		if (null == images) images = new Image[2];
		if (null == graphics) graphics = new Graphics[2];

		ensureBuffer(0);
		ensureBuffer(1);

		return hasBuffers();
	}

	public final Object beginFrame()
	{
		if (!initBuffers()) return null;

		// While a frame is pending, nine further calls are refused. On the tenth, pending is
		// forced back to 1 and drawing proceeds anyway.
		if (++ pending > 1)
		{
			if (-- busyRetries > 0)
				{ FM.print("HV.bD busy"); pending--; return null; }

			pending = 1;
		}

		busyRetries = 10;

		current = graphics[activeIndex];
		PageView.activeView=null;
		return current;
	}

	public final void endFrame()
	{
		try
		{
		PageView.drawAll(current);
		AppScreen.navigator.paintCursor(current);
		}
		catch(Throwable e) { AppScreen.logError(e,2704); }

		// The flip makes the just-drawn buffer the one paintContent copies, since it reads
		// images[activeIndex^1].
		activeIndex ^= 1;

		if (pending > 0)
			pending --;
		else
			FM.print(" .. HV.eD "+pending);

		repaint();
	}

	public final void paintContent( Object gr )
	{
		if (!hasBuffers()) return;

		if (++ pending==1) // no frame being drawn right now
		{
		try
		{
			Gfx.drawImage(gr,images[activeIndex^1],0,HtmlFormCanvas.headerHeight);
		}
		catch(Throwable e) { AppScreen.logError(e,2705); }
		}

		pending--;
	}

	public final void keyPressed( int code )
	{
		AppScreen.onKeyPressed(code,getGameAction(code));
	}

	public final void keyReleased( int key )
	{
		AppScreen.onKeyReleased();
	}

	public final void pointerPressed( int x, int y )
	{
		if (ConfigReader.pEnabled) { pressX=x; pressY=y; }
	}

	public final void pointerReleased( int x, int y )
	{
		if (!ConfigReader.pEnabled || pressY<0) return;

		// Example: a release 25 right and 3 down from the press gives dx 5 and dy 0, so
		// setPending(5,0,0) runs. Moves under 5 across and under 6 down are ignored.
		int dx = (x-pressX)/5;
		int dy = (y-pressY)/6;

		if (dx!=0 || dy!=0) AppScreen.navigator.setPending(dx,dy,0);
	}

	public final void pointerDragged( int x, int y )
	{
		if (!ConfigReader.pEnabled || pressY<0) return;

		// Drags use a finer divisor of 3 and pass 1 as the last argument.
		AppScreen.navigator.setPending((x-pressX)/3,(y-pressY)/3,1);
	}

	public int busyRetries = 10;
	public int pending;
	/**
	 * pressY of -1 means no press has been recorded, and releases and drags are ignored until
	 * pointerPressed stores one.
	 */
	public int pressX, pressY=-1;
}

/*
 * Gives every canvas one paint path: the subclass draws through paintContent, then the shared
 * header from HtmlFormCanvas is drawn over the top strip, with an AppScreen busy counter raised
 * for the duration.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Base canvas: paints the content, then the shared header, while counting active paints.
public abstract class RenderCanvas extends Canvas {

	public abstract void paintContent(Object gr);

	public final void paint(Graphics g){
		int ix= this instanceof DoubleBufferCanvas ?4:5; // Busy counter 4 for double-buffered canvases, else 5
		++AppScreen.busyCounters[ix];
		paintContent( g);
		HtmlFormCanvas.paintHeader(g);
		--AppScreen.busyCounters[ix];
	}
}

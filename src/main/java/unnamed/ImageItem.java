/*
 * Menu entry that shows an image from ResourceLoader. It is sized to the image plus one unit on
 * each side, widened to the line for option entries, and given 5 extra units of height unless the
 * reference contains " _".
 */
package unnamed;

public final class ImageItem extends MenuEntry
{
	public ImageItem( HtmlFormCanvas canvas, String caption, String link, String helpText, int accessKey, String src )
	{
		super(canvas,caption,link,helpText,accessKey,0,null);
		image = ResourceLoader.get(src,true);

		width = image.size[0] + 2;
		contentHeight = image.size[1] + 2;

		if (super.isOption())
			width += (HtmlFormCanvas.perLine-2);

		if (src.indexOf(" _") > -1) return;

		// spacing

		contentHeight += 5;
	}

	public ResourceLoader image;

	public final String toString() { return super.toString()+" IMG"; }

	public final void paintText( Object g, int x, int y, boolean underline )
	{
		y ++;

		Object data = image.getData();

		// Falls back to the entry's text while the image data is not yet available.
		if (data != null)
			Gfx.drawImage(g,data,x+1,y+1);
		else
			{ super.paintText(g,x,y,isSelectable()); }
	}
}

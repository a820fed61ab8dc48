/*
 * Menu entry that shows an image from ResourceLoader. It is sized to the image plus one unit on
 * each side, widened to the line for title entries, and given 5 extra units of height unless the
 * reference contains " _".
 */
package unnamed;

public final class ImageItem extends MenuEntry
{
	public ImageItem( HtmlFormCanvas viewport, String menu, String key, String name, int flags, String ref )
	{
		super(viewport,menu,key,name,flags,0,null);
		layout = ResourceLoader.get(ref,true);

		width = layout.size[0] + 2;
		contentHeight = layout.size[1] + 2;

		if (super.isTitle())
			width += (HtmlFormCanvas.perLine-2);

		if (ref.indexOf(" _") > -1) return;

		// spacing

		contentHeight += 5;
	}

	public ResourceLoader layout;

	public final String toString() { return super.toString()+" IMG"; }

	public final void paintText( Object canvas, int x, int y, boolean isSelected )
	{
		y ++;

		Object data = layout.getData();

		// Falls back to the entry's text while the image data is not yet available.
		if (data != null)
			Gfx.drawImage(canvas,data,x+1,y+1);
		else
			{ super.paintText(canvas,x,y,hasText()); }
	}
}

/*
 * Thin drawing and screen helpers that take untyped Object handles and cast them to LCDUI
 * Graphics, Image and Displayable, keeping the callers free of LCDUI types. Fonts are chosen by a
 * small index that is mapped lazily into a cached array, and the measuring helpers use the same
 * mapping, so widths match what setFont draws.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import survol.FM.FM;

public class Gfx {
    public static void drawStringLeft(Object obj, String str, int x, int y) {
        ((Graphics)obj).drawString(str, x, y, Graphics.TOP|Graphics.LEFT);
    }
    public static void drawStringCenter(Object obj, String str, int xc, int y) {
        ((Graphics)obj).drawString(str, xc, y, Graphics.TOP|Graphics.HCENTER);
    }
    public static void drawChar(Object obj, char ch, int x, int y) {
        ((Graphics)obj).drawChar(ch, x, y, Graphics.TOP|Graphics.LEFT);
    }
    public static void drawImage(Object obj, Object img, int x, int y) {
    	// A null image is skipped without drawing.
    	if (img == null) return;
    	Image image = (Image)img;
        ((Graphics)obj).drawImage(image, x, y, Graphics.TOP|Graphics.LEFT);
    }
    public static void drawLine(Object obj, int x, int y, int x2, int y2) {
        ((Graphics)obj).drawLine(x, y, x2, y2);
    }
    public static void fillRect(Object g, int x, int y, int width, int height) {
        ((Graphics)g).fillRect(x, y, width, height);
    }
    public static void drawCheckbox(Object obj, int x, int y, boolean radio, boolean check) {
        // The box side is half of HtmlFormCanvas.perLine rounded up, e.g. perLine 13 gives 7; a
        // checked radio is filled by two overlapping rectangles, and a checked box gets an X.
        int r = (HtmlFormCanvas.perLine + 1) / 2;	//box size
        Graphics g = (Graphics)obj;
        if (radio) {
            g.drawArc(x, y, r, r, 0, 360);
            if (check) {
                g.fillRect(x + 3, y + 2, r - 5, r - 3);
                g.fillRect(x + 2, y + 3, r - 3, r - 5);
            }
        }
        else {
            g.drawRect(x, y, r, r);
            if (check) {
                g.drawLine(x, y, x + r, y + r);
                g.drawLine(x + r, y, x, y + r);
            }
        }
    }
    public static Object createImage(int w, int h) {
        return Image.createImage(w, h);
    }
    public static Object createImageFromData(ByteSource bs) {
        // Only the first bs.filled bytes of the buffer are decoded.
        return Image.createImage(bs.buffer, 0, bs.filled);
    }
    public static Object getGraphics(Object obj) {
        return ((Image)obj).getGraphics();
    }

    public static Display setCurrentScreen(Object disa) {
        Display d = Display.getDisplay(FM.msFM);
        // The screen switch is attempted only when Util.checkCondition accepts a non-null display,
        // and a failing setCurrent is logged with code 2703 rather than thrown.
        if (Util.checkCondition(d != null, 2707)) {
        	try {
        		d.setCurrent((Displayable)disa);
            } catch (Throwable t) {
            	AppScreen.logError(t, 2703);
        	}
        }
        return d;
    }
    public static void showTextBox(String text, String label) {
        // An empty label gets a default prompt, and the box takes up to 20 phone-number
        // characters, with its Back command handled by FM.commandAction.
        if (label.length() == 0) label = "Press TALK to Call";
        FM.print("" + text);
        Displayable disa = new TextBox(label, text, 20, TextField.PHONENUMBER);
        disa.addCommand(FM.msBakCom); disa.setCommandListener(FM.msFM);
        setCurrentScreen(disa);
    }
    
    public static void setColor(Object obj, int red, int green, int blue) {
    	((Graphics)obj).setColor(red, green, blue);
    }
    /**
     * Slots 0 and 1 are built up front, and the other six are created by getFont on first use.
     */
    public static final Font fonts[] = {
    	Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
    	Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
    	null, null, null, null, null, null};
    private static Font getFont(int index) {
        // Indexes 8 and up fall back to 0; the low two bits pick the style (plain, bold, italic,
        // bold italic), and indexes 4 to 7 use medium size, e.g. 5 is bold medium.
        if (index >= 8) index = 0;
        if (fonts[index] == null) fonts[index] =
            Font.getFont(Font.FACE_SYSTEM, index & 3, index >= 4 ? Font.SIZE_MEDIUM: Font.SIZE_SMALL);
        return fonts[index];
    }
    public static void setFont(Object obj, int n) {
        ((Graphics)obj).setFont(getFont(n));
    }
    public static void setDefaultFont(Object obj) {
        setFont(obj, 0);
    }
    public static int stringWidth(String text, int fontIdx) {
        return getFont(fontIdx).stringWidth(text);
    }
    public static int fontHeight(int fontIdx) {
        return getFont(fontIdx).getHeight();
    }
    /** Returns how many leading chars of text fit into availWidth
     * */
    public static int fitChars(String text, int availWidth, int textSourceChars, int fontIdx) {
    	Font font = getFont(fontIdx);
    	int count;
    	// Counts down from textSourceChars, measuring each shorter prefix until one fits, so the
    	// result is 0 when not even the first character fits.
    	for (count = textSourceChars; count > 0 && font.substringWidth(text, 0, count) > availWidth; count--);
        return count;
    }
}

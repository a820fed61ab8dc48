/*
 * Parses page markup with an XmlTokenizer in the second constructor and lays it out as a doubly linked
 * list of MenuEntry items placed by a cursor (curX, curY, nextLineY). Text collects in pendingText
 * and is placed by flushText whenever a known tag or the page end arrives, and flushLine closes
 * each line and shifts its entries for alignment. setViewSize must run before a canvas is built,
 * because field initializers read perLine and headerHeight. Focus, scrolling and painting then
 * walk the same list in y order. activate submits the fields gathered in formFields as the FORM
 * variable.
 */
package unnamed;

import survol.FM.FM;

// Lays out a simple HTML-like page (text runs, links, inputs, selects, images) as a scrollable list of entries,
// and builds the form data when an entry is activated.
public class HtmlFormCanvas extends RenderCanvas {

	public MenuEntry firstLine, lastLine; // First and last laid out entries

	/**
	 * The order must match the TAG_ constants, since findTag returns a position in this array;
	 * closing tags are handled as that index plus 100.
	 */
	public static final String[] tagNames = new String[]{ "p", "br", "b", "i", "a", "input", "img", "big", "sub", "sup", "center", "right", "middle", "bottom" ,"select", "option", "font"};
	private static final int TAG_P=0,TAG_BR=1, TAG_B=2,TAG_I=3,TAG_A=4,TAG_INPUT=5,TAG_IMG=6,TAG_BIG=7,TAG_SUB=8,TAG_SUP=9,TAG_CENTER=10,TAG_RIGHT=11,TAG_MIDDLE=12,TAG_BOTTOM=13,TAG_SELECT=14,TAG_OPTION=15,TAG_FONT=16;

	public static int perLine; // Height of a line
	/**
	 * Set to viewWidth minus 4; flushLine and appendItem measure line overflow against it.
	 */
	public static int visibleWidth;
	public static int viewWidth;
	public static int viewHeight;
	public static int visibleHeight;
	/**
	 * Zero means there is no header strip, and then setBackground does nothing.
	 */
	public static int headerHeight;

	/**
	 * An x of 4 is the left margin, and curX<=4 is treated as "nothing on this line yet".
	 */
	public int curY, curX=4; // Current output Y and X
	/**
	 * Read from the static perLine when the canvas is constructed; appendItem raises it to the
	 * bottom of the tallest entry on the current line.
	 */
	public int nextLineY=perLine; // Y of the next line
	public int alignMode; // 0=left, 1=right, 2=center
	public int focusIndex; // Index of focused element
	public int scrollY=0; // Current Y scroll position
	public int maxScrollY; // Maximum Y scroll position
	public static int scrollBase; // Scroll step, grows while scrolling continues
	/**
	 * Set to four times the view width divided by the width of "hurl"; for example w=176 with a
	 * width of 20 gives 35.
	 */
	public static int maxWordWidth; // Max characters measured per text run

	public int accessKey; // Access key for current element
	public String linkHint; // Hint for current link

	/**
	 * addField pushes onto the front, so entries run in reverse document order through parent.
	 */
	public FileEntry formFields; // Form fields, most recent first

	public int[] backgroundColor; // Background color
	public int[] textColor; // Text color for new entries
	public int styleFlags; // Current style flags
	public String pendingText, pendingLink; // Pending unwrapped text and link waiting for output
	public boolean linkFlushed; // Set once the current link has output; then no empty link entry is added

	public HtmlFormCanvas( ){
		// Layout starts 4 pixels below the header strip.
		curY=headerHeight+4;
	}

	/**
	 * Must run before any canvas is created. For example, a font height of 12 with w=176 gives
	 * perLine 15, because views at least 150 wide get one extra pixel.
	 */
	public static void setViewSize(int w,int h){
		perLine=2+ Gfx.fontHeight(0);
		if(w>=150) perLine++;
		FM.print("PERLINE="+perLine);
		scrollBase=perLine;
		Frame.minGap=perLine*1250+h*10;
		maxWordWidth=w*4/ Gfx.stringWidth("hurl", 0);
		viewWidth=w;
		visibleWidth=w-4;

		// Only an enabled header is enlarged, so that it is at least perLine-2 tall.
		if(headerHeight>0 && headerHeight<perLine-2) headerHeight=perLine-2;
		viewHeight=h;
		visibleHeight=h-headerHeight;
	}

	public static String	bgName="",bgSpec="", header;
	public static int[]   bgColors=Util.palette[6];
	public static ResourceLoader bgImage;
	public static int		bgX, bgY;

	/**
	 * Reloads the image or colors only when name or bg differs from the cached bgName or bgSpec;
	 * both must be non-null. An empty name clears the image, and an empty bg restores palette
	 * entry 6. The image is centred in the header strip.
	 */
	public static void setBackground(String name, String bg){
		if(headerHeight<1) return;
		if(!name.equals(bgName)){
			bgName=name;
			if(name.length()==0) bgImage=null;
			else{
				bgImage=ResourceLoader.get(name, true);
				bgX=(viewWidth-bgImage.size[0])/2;
				bgY=(headerHeight-bgImage.size[1])/2;
			}
		}
		if(!bg.equals(bgSpec)){
			bgSpec=bg;
			if(bg.length()==0) bgColors=Util.palette[6];
			else{
				int rgb=Util.parseInt(bg);
				// A new array is assigned instead of writing into bgColors, so the shared palette
				// entry used as the default is never overwritten.
				Util.unpackRgb(rgb, bgColors=new int[3]);
			}
		}
	}

	public static void paintHeader(Object gr){
		if(headerHeight>0){
			Util.setColor(gr, bgColors);
			Gfx.fillRect(gr, 0,0,viewWidth,headerHeight);
			// Header text takes the place of the image; RenderCanvas.paint calls this after
			// paintContent, which sets header to null.
			if(header!=null){
				 Gfx.setFont(gr, 0);
				 Util.setContrastColor(gr, 6);
				 Gfx.drawStringCenter(gr, header, viewWidth/2, 1);
			}
			else if(bgImage!=null) 
				 Gfx.drawImage(gr, bgImage.getData(), bgX,bgY);				
		}

	}

	// Ends the current line, aligning its entries when alignMode>0.
	public final void flushLine(boolean wrap){
		if(wrap || curX>4){ // Output was on this line?
			// alignRemain is the free width left on the line; for example, visibleWidth 172 and
			// curX 100 leave 72, giving an offset of 36 when centred and 72 when right-aligned.
			int alignOffset=0,alignRemain=visibleWidth-curX;
			if(alignMode>0) alignOffset=alignRemain/alignMode; // 2=center, 1=right
			// Only an overflow (a negative value) is passed on as the entry scroll range; a line
			// that fits passes 0.
			if(alignRemain>0) alignRemain=0;

			// Entries are walked back from lastLine only while they share curY, so only the line
			// being closed is touched.
			for(MenuEntry el=lastLine; el!=null && el.y==curY; el=el.prev){
				el.setScroll(alignOffset, alignRemain);
			}			
			curY=nextLineY;
			// An empty line forced by wrap advances only half a line, because appendItem raises
			// nextLineY as entries are added.
			nextLineY+=perLine/2;
			curX=4;
		}
	}

	// Drops leading blanks at the start of a line; control codes 26 and 27 are kept.
	private final int trimLeadingSpace(){
		int start=0,end=pendingText.length();
		// Blanks are dropped only at the start of a line; mid-line the full length is returned
		// unchanged.
		while(curX<=4 && start<end){
			char c=pendingText.charAt(start);
			boolean sp=c<=32 && c>=0 && 26!=(c&0xfffe);
			if(!sp) break;
			start++;
		}
		if(start>0){
			pendingText=pendingText.substring(start);
			end-=start;
		}
		return end;
	}

	// Unlinks all entries from this canvas and from each other.
	public final void clearItems(){
		MenuEntry it,nx;
		// Only next and canvas are cleared; prev links and lastLine are left as they are.
		for(it=firstLine; it!=null; it=nx){
			nx=it.next;
			it.canvas=null;
			it.next=null;
		}
		firstLine=null;
	}


	// Paints visible entries; the focused one last so it draws on top, then the scrollbar.
	public final void paintContent(Object gr){
		applyBackgroundColor(gr);
		Gfx.fillRect(gr, 0,headerHeight, viewWidth,viewHeight-headerHeight);
		int selY=Integer.MIN_VALUE, y;
		header=null;
		MenuEntry el, selItem=focusedItem();				
		// Entries are in y order, so the loop stops at the first one that starts below the view.
		for(el=firstLine; el!=null && (y=el.y-scrollY)<viewHeight-4; el=el.next){
			// Skips entries that end above the top 4 pixels.
			if(y+el.contentHeight>4){ // Only paint visible
				if(el==selItem) selY=y;
				else el.paint(gr, y);
			}
		}
		if(selY>Integer.MIN_VALUE) selItem.paint(gr, selY);
		
		if(maxScrollY>0){
			int scrollEnd=viewWidth-1,scrollStart=headerHeight;
			int yb=scrollStart+viewHeight-1;
			// Scrollbar track
			Util.setColor(gr, 2);
			Gfx.drawLine(gr, scrollEnd,scrollStart, scrollEnd,yb);
			Gfx.drawLine(gr, scrollEnd-1,scrollStart, scrollEnd-1,yb);
			Gfx.drawLine(gr, scrollEnd-2,scrollStart, scrollEnd-2,yb);
			// The thumb is proportional to curY as the total height; for example viewHeight 200,
			// curY 400 and scrollY 100 place it from 50 to 150 below the header.
			int yb2=scrollStart+(scrollY+viewHeight)*viewHeight/curY;
			int ya=scrollStart+scrollY*viewHeight/curY; // Scroll thumb top Y
			// Scrollbar thumb, 2px wide
			Util.setColor(gr, 0);
			Gfx.drawLine(gr, scrollEnd-2, ya+1,scrollEnd-2, yb2);
			Gfx.drawLine(gr, scrollEnd-1, ya+1,scrollEnd-1, yb2);
		}
	}

	public final void updateMaxScroll(){
		// Content height plus a 4 pixel margin, minus the view; curY 300 with viewHeight 200 gives
		// 104.
		maxScrollY=curY+4-viewHeight;
		if(maxScrollY<0) maxScrollY=0;
	}

	/**
	 * A non-animated step resets the base and returns a full perLine. Animated steps grow the base
	 * by 10/9, capped at viewWidth before growing, and return a third of it. For example, base 15
	 * becomes 16 and the step is 5.
	 */
	public static int scrollStep(boolean animated){
		if(!animated) return scrollBase=perLine;
		if(scrollBase>viewWidth) scrollBase=viewWidth; // Don't scroll too fast
		scrollBase=scrollBase*10/9; // Accelerate
		return scrollBase/3;
	}

	// dy scrolls the page vertically; dx scrolls wide visible entries horizontally.
	public final void scrollBy(int dx, int dy, boolean smooth){
		// Negative dx is reduced to -1, while positive values keep their size; the shift runs
		// against dx.
		if(dx<0) dx=-1;
		boolean repaint=false;
		int scrollStep=scrollStep(smooth);
		if(dy!=0){
			int oldY=scrollY;
			scrollY+=scrollStep*dy;
			if(scrollY<0) scrollY=0;
			if(scrollY>maxScrollY) scrollY=maxScrollY;
			if(oldY!=scrollY) repaint=true;
		}
		if(dx!=0){
			int shift=dx*-scrollStep;
			MenuEntry el;
			int y;
			for(el=firstLine; el!=null && (y=el.y-scrollY)<viewHeight-4; el=el.next){
				// Only visible entries whose minx is negative, being wider than the line, can
				// scroll sideways.
				if(y+el.contentHeight>4 && el.minScrollX<0) repaint |= el.scrollBy(shift);
			}
		}
		if(repaint){
			repaint();
		}
	}

	public final boolean handleKey(int key,int type){
		return focusedItem().handleKey(key,type);
	}

	public final MenuEntry focusedItem(){ return itemAt(focusIndex, false); }

	// Returns -1 if the entry is fully on screen, 0 if scrolled to it, 1 if a scroll is needed but not done
	public final int scrollToItem(MenuEntry focusedItem, boolean scroll){
		// dy starts as the entry top relative to the view; if the top is above the view, the
		// short-circuit keeps that negative value and the scroll moves up to it.
		int dy=focusedItem.y-scrollY;
		// Otherwise dy becomes the overshoot of the bottom; for example y=300, h=15, scrollY=100
		// and viewHeight=200 give 200, then 15, so the view scrolls by 15.
		if(dy>=-1 && (dy+=focusedItem.contentHeight-viewHeight)<=1) return -1;
		if(scroll){
			scrollY+=dy;
			Util.checkCondition(scrollY>=0 && scrollY<=maxScrollY, 1456);
			repaint();
			return 0;
		}
		return 1;
	}

	// Set focus to nth selectable entry; with requireOnScreen, refuses entries that need a scroll.
	public final boolean setFocus(int n, boolean requireOnScreen){
		MenuEntry item=itemAt(n, false);
		if(null==item) return false;
		// With false, scrollToItem never scrolls and returns 1 for an entry that is off screen.
		if(0<scrollToItem(item, false) && requireOnScreen) return false;
		// The old entry is unfocused before the new one is focused.
		focusedItem().setFocused(false);
		item.setFocused(true);
		focusIndex=n;
		repaint();
		return true;
	}

	// nth entry (selectable only, or all if any=true); null if there is none.
	public final MenuEntry itemAt(int nth, boolean any){
		if(nth<0) return null;
		MenuEntry el;
		for(el=firstLine; el!=null; el=el.next){
			if(any || el.isSelectable()){
				// nth counts down, so nth=2 returns the third matching entry.
				if(0==nth--) return el;
			}
		}
		// Reached only after the loop has run out, so el is null here.
		return el;
	}

	public void keyPressed(int key){
		// Passes the key together with the Canvas game-action mapping of that key.
		AppScreen.onKeyPressed(key, getGameAction(key));
	}

	public void keyReleased(int key){
		AppScreen.onKeyReleased();
	}

	// Focuses the selectable entry whose access key matches.
	public final boolean focusByAccessKey(int key){
		MenuEntry it;
		int curItem=-1;
		for(it=firstLine; it!=null; it=it.next){
			if(it.isSelectable()){
				// Counts selectable entries only, so the index matches the numbering used by
				// itemAt and setFocus.
				curItem++;
				if(it.accessKey==key){
					setFocus(curItem,false);
					return true;
				}
			}
		}
		return false; // Not found
	}

	private final void addField(String key, String value){
		formFields=new FileEntry(formFields, key, value);
	}

	// Stores all form fields as the "FORM" variable.
	public final void sendForm(){ 
		String form="zZ=";
		for(FileEntry ent=formFields;ent!=null;ent=ent.parent){
			// Values are URL-encoded and backslashes then become commas; keys are not encoded.
			// Fields pushed as name then pw come out as "zZ=&pw=...&name=...".
			form+=("&"+ent.key+"="+ Util.replace(Util.urlEncode(ent.getText()), "\\", ",", false));
		}
		PageFrame.setVariable("FORM", form);
	}

	// Activates the focused entry, first scrolling it into view if asked; submits the form when it yields an action.
	public final String activate(boolean scroll){
		MenuEntry item=focusedItem();
		// An entry that is off screen is only scrolled into view on this call, and null is
		// returned; a visible entry is activated.
		if(scroll && 0==scrollToItem(item, true)) return null;
		String action=item.activate();
		if(action!=null) sendForm();
		return action;
	}

	// Parses the page source and lays out its entries.
	public HtmlFormCanvas(String src, Frame theme, int menuDepth){
		this();
		formFields=null;
		pendingText="";
		pendingLink=null;
		int[] themeTextColor=null;
		// Menu depth 2 leaves both colors null, so the background uses palette color 3 and
		// textColor stays null.
		if(menuDepth!=2){
			backgroundColor=theme.getBackgroundColor();
			themeTextColor=theme.getForegroundColor();
		}
		textColor=themeTextColor;
		FM.msFM.addCommands(this, menuDepth);
		XmlTokenizer ust=new XmlTokenizer(new StringCursor(src));
		while(true){
			if(ust.nextToken()){
				if(ust.tagName==null){ // End of page
					flushText();
					// A page with no selectable entry gets a "|POP" link, unless a link is already
					// pending, so that something can take focus.
					if(null==focusedItem()){
						if(pendingLink==null) setPendingLink("|POP", ust);
						flushPendingLink();
					}
					flushLine(false);
					updateMaxScroll();
					return;
				}
				int tag=ust.findTag(tagNames);
				// Unknown tags are skipped, and their text keeps collecting in pendingText.
				if(tag<0) continue;
				if(ust.tagKind<0) tag+=100; // Closing tag
				// Pending text is laid out before any style or position change, so it keeps the
				// style that was in effect before the tag.
				flushText();
				switch(tag){
					case TAG_P:
					case TAG_BR:
					case 100+TAG_P:
						flushLine(true);
						// A paragraph, opening or closing, adds an extra half line of space; br
						// only breaks the line.
						if(tag!=TAG_BR) curY+=perLine/2;
						ust.spaceAllowed=false;
						continue;
					case TAG_B:
						styleFlags|=1;
						continue;
					case TAG_I:
						styleFlags|=2;
						continue;
					case TAG_A:
						setPendingLink(ust.getAttribute("act"), ust);
						// Read after setPendingLink, which resets accessKey to -1.
						accessKey=ust.getIntAttribute("accesskey");
						// An opening tag waits for its text; an empty tag reaches flushPendingLink
						// at once as an empty link entry.
						if(ust.tagKind>0) continue;
						break;
					case TAG_INPUT:{
						String type=ust.getAttribute("type");
						String name=ust.getAttribute("name");
						// An input without a name is ignored entirely.
						if(name==null) continue;
						String value=ust.getAttribute("value");
						if(value==null) value="";
						// The field is added before the hidden check, so hidden inputs are still
						// sent by sendForm.
						addField(name, value);
						if("hidden".equals(type)) continue;
						String inputCase=ust.getAttribute("case");
						// The InputField receives the FileEntry just pushed, which is the same
						// object sendForm reads.
						appendItem(new InputField(this, formFields, ust.getAttribute("hint"), "password".equals(type), inputCase, ust.getIntAttribute("size"), 0), true);
						continue;
					}
					case TAG_IMG:{
						String imgSrc=ust.getAttribute("src");
						if(imgSrc!=null){
							String alt=ust.getAttribute("alt");
							if(alt==null || imgSrc.startsWith(" ")) alt="";
							appendItem(new ImageItem(this, alt, pendingLink, linkHint, accessKey, imgSrc), true);
							// Marks the link as having output, so a closing tag adds no empty
							// entry.
							linkFlushed=true;
						}
						continue;
					}
					case TAG_BIG:
						styleFlags|=4;
						continue;
					case TAG_SUB:
						styleFlags|=8;
						continue;
					case TAG_SUP:
						styleFlags|=0x10;
						continue;
					case TAG_CENTER:
						setAlign(2, ust);
						continue;
					case TAG_RIGHT:
						setAlign(1, ust);
						continue;
					case TAG_MIDDLE:
						// Only the content laid out so far is shifted.
						justifyLines(2);
						continue;
					case TAG_BOTTOM:
						justifyLines(1);
						continue;
					case TAG_SELECT:{
						String name=ust.getAttribute("name");
						String value=ust.getAttribute("value");
						if(Util.checkCondition(name!=null, 1451)){
							addField(name, "");
							formFields.selectMode=ust.isPositiveAttribute("multiple") ? 1 : 2;
						}
						// The value is stored on whatever field is currently on top.
						if(value!=null) formFields.addValue(value);
						continue;
					}
					case TAG_OPTION:{
						String value=ust.getAttribute("value");
						// An option needs a preceding select, seen as a top field with selectMode
						// above 0, and a value of its own.
						if(Util.checkCondition(formFields!=null && formFields.selectMode>0, 1452) && Util.checkCondition(value!=null, 1453)){
							if(ust.isPositiveAttribute("selected")) formFields.addValue(value);
							setPendingLink("|T|"+value, ust);
						}
						if(ust.tagKind>0) continue;
					}
					// An empty option ends at once
					case 100+TAG_OPTION:
						flushPendingLink();
						continue;
					case TAG_FONT:{
						int[] color=Util.parseColor(ust.getAttribute("color"));
						if(color!=null) textColor=color;
						continue;
					}
					case 100+TAG_B:
						styleFlags&=~1;
						continue;
					case 100+TAG_I:
						styleFlags&=~2;
						continue;
					case 100+TAG_A:
						break;
					case 100+TAG_BIG:
						styleFlags&=~4;
						continue;
					case 100+TAG_SUB:
						styleFlags&=~8;
						continue;
					case 100+TAG_SUP:
						styleFlags&=~0x10;
						continue;
					case 100+TAG_CENTER:
					case 100+TAG_RIGHT:
						setAlign(0, ust);
						continue;
					case 100+TAG_FONT:
						// Restores the theme colors, not an earlier font color, since nesting is
						// not tracked.
						textColor=themeTextColor;
						continue;
					default:
						continue;
				}
				flushPendingLink();
				continue;
			}
			// Text between tags accumulates until the next known tag flushes it.
			if(ust.textValue!=null) pendingText+=ust.textValue;
		}
	}

	// Outputs pending text as entries, wrapping at spaces and breaking lines as needed.
	private final void flushText(){
		if(pendingText.length()<1) return;
		for(;;){
			int length=trimLeadingSpace();
			if(length>0){
				String toPrint=pendingText;
				int avail=viewWidth-4-curX;

				// Link text that fits on a fresh line starts a new line instead of wrapping
				if(pendingLink!=null){
					int limit=viewWidth-4-4; // max content width on a fresh line
					// An option link reserves perLine-2 pixels from both widths.
					int checkboxWidth=MenuEntry.isOptionLink(pendingLink) ? perLine-2 : 0;
					avail-=checkboxWidth; limit-=checkboxWidth;
					int w=Gfx.stringWidth(pendingText, styleFlags);
					if(w>avail && w<=limit){ flushLine(false); avail=limit; }
				}
				// At most maxWordWidth characters are measured.
				int len = Gfx.fitChars(pendingText, avail, length>maxWordWidth ? maxWordWidth:length, styleFlags);

				// Nothing fits in the remaining width, so the text is retried on a fresh line.
				if(len==0){ flushLine(true); continue; }
				if(len<length && ' '!=pendingText.charAt(len)){ // Try to split on a space
					toPrint=pendingText.substring(0, len);
					int n=1+toPrint.lastIndexOf(' ');
					// At the start of a line the break falls on the space only past maxWordWidth/7
					// characters, for example 5 when it is 35; otherwise the word is cut where it
					// stops fitting.
					if(curX==4){ if(n>maxWordWidth/7) len=n;} 
					else if(n>2){
						len=n;
					}
					else{ flushLine(true); continue; } // No usable space -- retry on a fresh line
				}
				// toPrint still holds the whole text when the cut lands on a space, so it is
				// trimmed here.
				if(len<length && len!=toPrint.length()) toPrint=pendingText.substring(0, len);

				appendItem(new MenuEntry(this,toPrint,pendingLink,linkHint,accessKey,styleFlags,textColor), false);
				if(len<length) flushLine(true);

				while(len<length && pendingText.charAt(len)==' ') len++;
				pendingText=pendingText.substring(len);
			}else break;
		}
		// Any output, even no output, marks the pending link as flushed.
		linkFlushed=true;
	}

	private final void setPendingLink(String lnk, XmlTokenizer ust){
		pendingLink=lnk;
		linkHint=ust.getAttribute("hint");
		// Callers set their own access key after this call.
		accessKey=-1;
		linkFlushed=false;
	}


	// Outputs the pending link: its text, or an empty entry when it has none.
	private final void flushPendingLink(){
		if(null!=pendingLink){
			if(!linkFlushed){
				// A text-less option gets a non-breaking space, which trimLeadingSpace keeps
				// because it is above 32, so it shows as a text entry.
				if(pendingText.length()==0 
						&& pendingLink.startsWith("|T|")
						) pendingText="\u00a0";
				if(pendingText.length()>0) flushText();
				else appendItem(new MenuEntry(this,null,pendingLink,null,-1,0,textColor), false);
			}
			pendingLink=null;
		}
	}

	public final void appendItem(MenuEntry item, boolean wrap){
		if(item==null) return;
		if(item.link!=null) curX+=2; // Gap before link entries
		// Only wrapped entries (inputs and images) are moved to a new line here; text has already
		// been fitted by flushText.
		if(wrap && curX+item.width>visibleWidth) flushLine(false);
		if(firstLine==null){
			lastLine=item;
			firstLine=item;
		}else{
			lastLine.next=item;
			item.prev=lastLine;
			lastLine=item;
		}
		item.y=curY;
		item.baseX=curX;
		curX+=item.width;
		if(nextLineY<curY+item.contentHeight) nextLineY=curY+item.contentHeight;
		if(item.link!=null) curX+=2; // Gap after link entries
	}

	// Moves all lines down: n=2 centers the content vertically, n=1 puts it at the bottom.
	public final void justifyLines(int n){
		flushLine(false);
		// For example viewHeight 200, curY 80 and n=2 give 58; content taller than the view gives
		// a negative skip and moves up.
		int skip=(viewHeight-4-curY)/n;
		for(MenuEntry el=firstLine;el!=null;el=el.next) el.y+=skip;
		curY+=skip; nextLineY+=skip;
	}

	private final void setAlign(int mode,XmlTokenizer ust){
		// The current line is closed first, so it is aligned with the old mode.
		flushLine(false);
		ust.spaceAllowed=false;
		alignMode=mode;
	}

	// Fills with the page background color, or palette color 3 when none is set.
	public final void applyBackgroundColor(Object gr){
		if(backgroundColor==null) Util.setColor(gr, 3);
		else Util.setColor(gr, backgroundColor);
	}
}

/*
 * Builds one page screen from a named template and routes its keys. load fetches the template from
 * the context frame (or the FM log for SLOG), expands its {= =} markup with expandTemplate and
 * wraps the text in an HtmlFormCanvas. expandTemplate splices values into the text in place, and
 * recurses for LOOP[ and IF[ blocks whose bounds findLoopEnd and skipBlock locate. current is set
 * only while load runs, so setCurrentContext marks that frame's pendingContext, which bindSite
 * later matches to reload.
 */
package unnamed;

import java.util.Hashtable;

import survol.FM.FM;

public class PageFrame extends AppScreen {
	public HtmlFormCanvas page;
	public String templateName;
	public static PageFrame current;
	public Frame context;
	public Frame pendingContext;
	public static Hashtable variables = new Hashtable(10);
	public int depth = 0;
	public final static String nullValue = null;

	public final Object getDisplayable() {
		AppScreen.loadingFlag = false;
		return page;
	}

	private final boolean scrollLines(int delta) {
		if (delta == 0) return false;
		return page.setFocus(page.focusIndex + delta, true);
	}

	/**
	 * The focused item sees the key first only when scrollToItem returns below 1. If it declines,
	 * dy tries to move focus, a dx below -1 pops the screen, and any other key scrolls the
	 * canvas.
	 */
	public final void onKeyEvent(int dx, int dy, int repeat) {
		if (dx == 0 && dy == 0) return;
		if (page == null) return;
		MenuEntry focused = page.focusedItem();
		if (1 > page.scrollToItem(focused, false)) {
			if (focused.onKeyPress(dx, dy)) return;
		}
		if (scrollLines(dy)) {
			if (repeat < -1) {
				repeatTimer = 2;
			}
		} else if (dx < -1) {
			popAndShow();
		} else {
			page.scrollBy(dx, dy, repeat < -1);
		}
	}

	/**
	 * The focused entry's own key handling wins. Digit keys map to 0..9, so '4' gives 4, and a
	 * successful access-key focus schedules a DelayedCall with 11.
	 */
	public final boolean handleKey(int keyCode, int type) {
		int digit;
		if (page != null) {
			if (page.handleKey(keyCode, type)) return true;
			if ((digit = keyCode - '0') >= 0 && digit <= 9 && page.focusByAccessKey(digit)) {
				new DelayedCall(this, 11, null);
				return true;
			}
		}
		return false;
	}

	public final String nextCommand(boolean advance) {
		if (page == null) return null;
		String command = page.activate(advance);
		if (command != "") return command;
		scrollLines(1);
		return null;
	}

	public final void onExit() {
		if (page != null) {
			page.clearItems();
		}
		page = null;
		DelayedCall.removeTarget(this);
	}

	private final String errorPage(String message) {
		return "template "+templateName+message+"<br/><a act=\"|POP\">back</a><p/>\n";
	}

	/**
	 * Reloads only for the frame recorded during the last load, and only while site still equals
	 * context. onExit drops the old canvas before parseCommandLine and load rebuild it, then the
	 * screen is shown again.
	 */
	public final void bindSite(Frame frame) {
		if (frame == pendingContext && site == context) {
			FM.print("refr "+this);
			onExit();
			parseCommandLine();
			load();
			show();
		}
	}

	public static void setCurrentContext(Frame frame) {
		if (current != null) {
			current.pendingContext = frame;
		}
	}

	public PageFrame(String template, Frame site) {
		templateName = expandTemplate(template, site);
	}

	public PageFrame() {
		context = site;
		load();
	}

	/**
	 * commandTokens[1] names the template. Names starting with menu_ raise menuDepth to 2, which
	 * is passed to the canvas and allows the menu_ then menu_FM fallbacks; any other missing name
	 * gets an error page.
	 */
	private final void load() {
		current = this;
		int menuDepth = 1;
		templateName = commandTokens[1];
		if (templateName.startsWith("menu_")) {
			menuDepth++;
		}
		String template;
		if ("SLOG".equals(templateName)) {
			// Slot 0 becomes the digit of the active thread count, so 3 threads give '3'.
			busyCounters[0] = (char)(Thread.activeCount() + '0');
			FM.print("atinhck,dh="+new String(busyCounters));
			template = Util.replace(FM.getLog(), "<", "&lt;", false)+"<br/><a act=\"|POP\">back</a><p/>\n";
		} else {
			template = context.getAttributeValue(templateName);
		}
		if (template == null) {
			if (menuDepth == 2) {
				template = context.getAttributeValue("menu_");
				if (template == null) {
					template = context.getAttributeValue("menu_FM");
				}
			} else {
				template = errorPage(" not found");
			}
		}
		String content = expandTemplate(template, context);
		if (content == null) {
			content = errorPage(" error");
		}
		try {
			page = new HtmlFormCanvas(content, context, menuDepth);
		} catch (Throwable t) {
			logError(t, 2111);
		}
		// When focus cannot be placed at pageLimit, error 2106 is logged and the first item is
		// focused instead.
		if (page != null && !page.setFocus(pageLimit, false)) {
			Util.logError(2106, String.valueOf(pageLimit));
			page.setFocus(0, false);
		}
		current = null;
	}

	/**
	 * variables is static and shared by every frame: {=$name=body=} stores a value, and {=$name=}
	 * reads it, with a missing name reading as nothing.
	 */
	public static String getVariable(String name) {
		return (String)variables.get(name);
	}

	public static void setVariable(String name, String content) {
		variables.put(name, content);
	}

	/**
	 * Scanning resumes at the outer opening after each splice, so inner tokens are resolved first
	 * and substituted text is itself expanded. A null return, from TEST or a null = expression,
	 * means the block fails; this ends LOOP and rejects an IF branch. Exceptions are logged and
	 * give "". depth counts nested calls and logs 2101 past 25.
	 */
	private final String expandTemplate(String template, Frame site) {
		try {
			Util.checkCondition(template != null, 2102);
			if (++depth > 25) { //XXX Check recursion.
				Util.logError(2101, template);
			}
			for (int near=0;;) {
				int limit = Util.indexOfFrom(template, "{=", near);
				int farLimit = limit;
				if (-1 >= limit) break;
				if (-1 >= (near = Util.indexOfFrom(template, "=}", farLimit))) break;
				String token = template.substring(farLimit+2, near);
				// For "a{=1" the last {= is at 2, so farLimit moves past it and only "1" is
				// expanded now; the outer token is seen on the rescan.
				int level = Util.lastIndexOf(token, "{=");
				if (-1 < level) {
					farLimit += 2+level;
					token = template.substring(farLimit+2, near);
				}
				token = XmlTokenizer.unescape(token);
				near += 2;
				String value = "";
				level = -1;
				int len = token.length();
				int flag = Util.indexOfFrom(token, "=", 1);
				int index = Util.parseInt(token);
				if (index >= 0 && index < commandTokens.length) {//Standard {=1=} syntax.
					value = commandTokens[index];
					if (value == null) value = "";
				} else if (token.charAt(0) == '=') { //another syntax.
					value = Expression.parseToString(token.substring(1, len));
					if (value == nullValue) {
						depth--;
						return nullValue;
					}
				} else if (token.charAt(0) == '$') { //another syntax.
					if (-1 < flag) {
						String rule = token.substring(1, flag);
						flag++;
						String body = token.substring(flag, len);
						// DELAY schedules a DelayedCall with 2 plus a thirtieth of the value, so
						// 300 gives 12. LOG prints the value, and any other rule name sets a
						// variable.
						if ("DELAY".equals(rule)) {
							index = 2+Expression.parseToLength(body)/30;
							new DelayedCall(this, index, null);
						} else {
							body = Expression.parseToString(body);
							if ("LOG".equals(rule)) {
								FM.print(body);
							} else {
								PageFrame.setVariable(rule, body);
							}
						}
					} else {
						value = PageFrame.getVariable(token.substring(1, len));
						if (value == null) value = "";
					}
				} else if (token.equals("LOOP[")) { //template
					int blockEnd;
					// The same block text is re-expanded until it returns null, so the body must
					// hold a TEST or expression that eventually fails.
					if (-1 < (blockEnd = findLoopEnd(template, near))) {
						for (;;) {
							String loopText = expandTemplate(template.substring(near, blockEnd), site);
							if (loopText == nullValue) break;
							value += loopText;
						}
						near = skipBlock(template, blockEnd, false);
					}
				} else if (token.equals("IF[")) { //template
					boolean enabled = false;
					int blockEnd;
					// Branches are split by {=]ELSE[=}, and only the first non-null branch is
					// kept. skipBlock returns blockEnd+5 for a closing {=]=}, which ends the loop,
					// and blockEnd+10 after an ELSE separator, which moves to the next branch.
					do {
						if (-1 >= (blockEnd = findLoopEnd(template, near))) break;
						String loopText = null;
						if (!enabled && (loopText = expandTemplate(template.substring(near, blockEnd), site)) != nullValue) {
							value += loopText;
							enabled = true;
						}
						near = skipBlock(template, blockEnd, true);
					} while (near != blockEnd+5);
				} else if (len > 4 && token.substring(0,4).equals("TEST")) {
					if (!Expression.parseNonEmpty(token.substring(4, len))) {
						depth--;
						return nullValue;
					}
				} else if (-1 < flag) {
					String attributeName = token.substring(0, flag);
					flag++;
					site.setEvaluated(attributeName, Expression.parseToString(token.substring(flag,len)));
				} else {
					value = site.getValueOrEmpty(token);
				}
				template = template.substring(0, farLimit)+value+template.substring(near, template.length());
				near=limit;
			}
			depth--;
			return template;
		} catch (Throwable t) {
			logError(t, 2112);
		}
		return "";
	}

	/**
	 * Returns the start of the {=] that closes the block at farLimit. A [=} found earlier opens a
	 * nested block, whose end is found recursively and skipped. -1 means there is no close and is
	 * logged as 2105.
	 */
	private final int findLoopEnd(String template, int farLimit) {
		int near;
		for (;;) {
			near = Util.indexOfFrom(template,"{=]", farLimit);
			if (-1 >= near) break;
			int k = Util.indexOfFrom(template,"[=}", farLimit);
			if (-1 >= k) break;
			if (k >= near) break;
			// a nested block opens before this close: skip past its end
			farLimit = k+1;
			if (0 > (farLimit=findLoopEnd(template, farLimit))) return farLimit;
			++farLimit;
		}
		if (near < 0) {
			Util.logError(2105, template.substring(farLimit));
		}
		return near;
	}

	/**
	 * Returns the index just past the =} of the closing token at farLimit. In elseMode ]ELSE[ is
	 * also accepted; other tokens are logged as 2104 but still skipped.
	 */
	private final int skipBlock(String template, int farLimit, boolean elseMode) {
		int k = Util.indexOfFrom(template, "=}", farLimit);
		if (k < 0) {
			Util.logError(2104, template.substring(farLimit));
			return farLimit+5;
		}
		farLimit += 2;
		String token = template.substring(farLimit, k);
		Util.checkCondition(token != null, 2103);
		if (!token.equals("]")) {
			if (!elseMode || !token.equals("]ELSE[")) {
				Util.logError(2104, token);
			}
		}
		return k+2;
	}
}

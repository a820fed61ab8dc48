/*
 * The screen of the FM view: the Navigator draws it into AppScreen.viewHost, and this screen hands
 * it the keys, runs the focused frame's action on select and redraws when a document or an image
 * has loaded.
 */
package unnamed;

import survol.FM.FM;

public class NavigatorBridge extends AppScreen {

	public NavigatorBridge() {
		FM.msFM.addCommands(viewHost, 1);
	}

	public Object getDisplayable() {
		return viewHost;
	}

	public void onKeyEvent(int dx, int dy, int repeat) {
		if (dx != 0 || dy != 0) navigator.setPending(dx, dy, 0);
	}

	// The focused frame's action, with that frame as the site; a frame without one is entered.
	public String nextCommand(boolean nocancel) {
		setSite(navigator.getPage());
		if (commandLine == null) navigator.setPending(1, 0, 0);
		return commandLine;
	}

	public void bindSite(Frame s) {
		navigator.resetView();
	}

	public void requestRepaint() {
		navigator.resetView();
		super.requestRepaint();
	}
}

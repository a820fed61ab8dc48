/*
 * The timer task FM schedules every 30 ms; each run is one AppScreen frame.
 */
package unnamed;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {
	public void run() {
		AppScreen.runFrame();
	}
}

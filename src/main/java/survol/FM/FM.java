/*
 * Starts the program as a MIDlet, and on the first start measures free memory to set low-memory
 * thresholds, builds the double-buffered canvas, records a key-code signature, initializes the
 * screen layer and schedules a periodic refresh task. Later starts only show the current screen
 * again. Soft-key commands are routed to AppScreen, a bounded text log is kept, and a flat string
 * map is kept in a record store named "pams". That map is loaded lazily by the first getRecord or
 * putRecord, and each putRecord writes the whole map back as one record.
 */
package survol.FM;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AppScreen;
import unnamed.ConfigReader;
import unnamed.DelayedCall;
import unnamed.DoubleBufferCanvas;
import unnamed.HtmlFormCanvas;
import unnamed.Navigator;
import unnamed.RefreshTask;
import unnamed.RenderCanvas;

public class FM extends MIDlet implements CommandListener {
	public static FM msFM;
	public static String msPlatform = "midlet";
	public static String msKeys;
	public Timer timer = new Timer();
	public RefreshTask gameTask;
	public static boolean paused;
    public static Command okCommand, menuCommand, msBakCom;

    /**
     * Capacity 840 covers the log, because print trims it once it grows past 800 characters.
     */
    public static StringBuffer logBuffer = new StringBuffer(840);
    /**
     * freeMemory is in kilobytes and stays 0 until the first startApp, so a zero value marks a
     * start that has not been set up yet.
     */
    public static int freeMemory, highBit, iCritFM, iWarnFM;
    public static int lastFreeMemory;
    public static Runtime runtime;
    public static Hashtable records = new Hashtable(3);
    public static boolean recordsLoaded;

    public void deduceModel(Canvas canvas)
    {
    	// The first six game actions are replaced by '@' plus the device key code, and the seventh
    	// slot, starting at '0', gains bits for pointer (1), pointer-motion (2) and repeat (4)
    	// support; e.g. pointer plus repeat gives '0'+5 = '5'.
    	char[] codes = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE, Canvas.GAME_A, '0' };
    	int i;
    	for (i = 0; i < 6; i++)
    		codes[i] = (char)('@' + canvas.getKeyCode(codes[i]));
    	if (canvas.hasPointerEvents())	codes[i]++;
    	if (canvas.hasPointerMotionEvents())	codes[i] += 2;
    	if (canvas.hasRepeatEvents())	codes[i] += 4;
    	msKeys = new String(codes);	//String(char[])
    	print(msKeys);
    }
    public FM ()
    {
        msFM = this;
    }
    public static Object makFM() { return new FM (); }

    public Object getBaseURL() { return null; }

    public void destroyApp(boolean in) {
    }
    public void pauseApp() {
        print("pause");
        paused = true;
    }
    public void startApp ()
    {
    	paused = false;
        // A resume after pauseApp skips this block, so the refresh task is not scheduled a second
        // time.
        if (0 == freeMemory)
        {
            runtime = Runtime.getRuntime();
            freeMemory = getFreeMemory();
            // find the highest set bit of the free memory
            for (highBit = 31; 0 == (freeMemory & (1 << highBit)); highBit--);
            // The critical threshold is 80 KB plus a tenth of the initial free memory, and the
            // warning threshold is 25% above it; e.g. 1500 KB gives iCritFM 230 and iWarnFM 287.
            iCritFM = 80 + freeMemory / 10;
            iWarnFM = iCritFM * 5 / 4;
            AppScreen.viewHost = new DoubleBufferCanvas();
            // deduceModel queries key codes from the canvas, so the canvas must be created first.
            deduceModel(AppScreen.viewHost);
            AppScreen.logDeviceInfo();
            print("freem="+ freeMemory + '(' + highBit + "), lomem=" + iCritFM);
            HtmlFormCanvas.setViewSize(((Canvas)AppScreen.viewHost).getWidth(), ((Canvas)AppScreen.viewHost).getHeight());
            AppScreen.initialize();
            gameTask = new RefreshTask();
            // The first run comes after 1 second, then one every 30 ms.
            timer.schedule(gameTask, 1000, 30 /*milliseconds*/);
        } else
            print("?resume");
        AppScreen.showCurrent();
        AppScreen.navigator.loadCursors();
    }
    public static void end() {msFM.notifyDestroyed();}

    public void commandAction(Command cmd, Displayable displayable) {
    	DelayedCall.removeTarget(null);
        // OK runs the next command, and every other command type (Back, Menu) toggles the menu.
        if (cmd.getCommandType() == Command.OK)	AppScreen.runNextCommand(true);
        else AppScreen.toggleMenu();	//back,menu
    }
    /**
     * Returns without touching disa when neither soft key is enabled, and creates the commands
     * once, sharing them across canvases; mChanged decides whether OK is added after or before the
     * Menu/Back command, and a menuCount above 1 shows Back instead of Menu.
     */
    public void addCommands(RenderCanvas disa, int menuCount) {
    	if (!(ConfigReader.sEnabled || ConfigReader.mEnabled))	return;
        if (ConfigReader.sEnabled && okCommand == null) okCommand = new Command("", Command.OK, 2);
        if (ConfigReader.mEnabled)
            if (menuCommand == null) {
                menuCommand = new Command("Menu", Command.SCREEN, 1);
                msBakCom = new Command("Back", Command.BACK, 1);
            }
        if (ConfigReader.sEnabled && ConfigReader.mChanged)
            disa.addCommand(okCommand);
        if (ConfigReader.mEnabled)
            disa.addCommand(menuCount > 1 ? msBakCom: menuCommand);
        if (ConfigReader.sEnabled && !ConfigReader.mChanged)
            disa.addCommand(okCommand);
        disa.setCommandListener(this);
    }
    public static void setMenuLabel(RenderCanvas mainmenu, boolean show) {
    }

    /**
     * Echoes to stderr and appends to the log; past 800 characters the oldest 200 are dropped,
     * e.g. 810 becomes 610.
     */
    public static void print(String s) {
    	System.err.println (s);
        logBuffer.append(' ').append(s);
        if (logBuffer.length() > 800) logBuffer.delete(0, 200);
    }
    public static String getLog() {
        return logBuffer.toString();
    }
    public static int getFreeMemoryNoGC() {
    	// The value is in kilobytes and is cached so that wasLowMemory can compare it without
    	// measuring again.
    	lastFreeMemory = (int)(runtime.freeMemory() / 1024);
    	return lastFreeMemory;
    }
    public static int getFreeMemory() { collectGarbage(); return getFreeMemoryNoGC(); }
    /**
     * Forces a garbage collection and a fresh reading, while wasLowMemory only checks the last
     * reading against iCritFM.
     */
    public static boolean isLowMemory() {
    	getFreeMemory();
    	return wasLowMemory();
    }
    public static boolean wasLowMemory() {
    	return lastFreeMemory < iCritFM;
    }
    private static void collectGarbage () {
        runtime.gc();
    }
    public static InputStream getResourceAsStream(String filename) {
    	return msFM.getClass().getResourceAsStream (filename);
    }
    public static String fixUrl(String filename) { return filename; }
    public static void tick() {}
    public static void keyHalo(int k) {}

    private static boolean loadRecords() {
    	// recordsLoaded is set before reading, so a failed or empty load is not retried by later
    	// getRecord or putRecord calls.
    	boolean z = false; recordsLoaded = true;
		try
		{
	        RecordStore rs = RecordStore.openRecordStore("pams", false);
			if (null != rs)
			{
				byte[] record = null;
				// A missing record 1 leaves record null, so the store is closed with nothing
				// loaded and false is returned.
				try {record = rs.getRecord(1);} catch (InvalidRecordIDException exc) {
				}
				if (null != record)
				{
					// record holds '|'-separated name/value pairs
			    	String prev = null, name = null;
			        // Tokens alternate name then value, e.g. "a|1|b|2|" yields a=1 and b=2, and
			        // each pair is also set as an attribute on Navigator.rootPage; a trailing name
			        // with no value is dropped.
			        for (int i = 0; i < record.length; )
		    		{
		        		int start = i;
		    			for (; i < record.length; i++)
		    				if (record[i] == '|') break;
		    			String k = new String(record, start, i - start);
		    			if (prev == null) prev = k;
		    			else {
		    				name = prev; prev = null;
		    				records.put(name, k);
		    				Navigator.rootPage.setAttribute(name, k);
		    			}
		    			// Steps past the '|' separator that ended the token.
		    			i++;
		    		}
	            	z = true;
	        	}
	        	rs.closeRecordStore();
			}
		}
		catch (RecordStoreException res)
		{
			// Opening with create set to false throws RecordStoreNotFoundException, a
			// RecordStoreException, when the store does not exist yet, so records stay empty.
			print("");
		}
		return z;
    }
    public static String getRecord(String key) {
    	if (!recordsLoaded) loadRecords();
        return (String)records.get(key);
    }
    /**
     * Serializes the whole map as name|value| pairs in enumeration order and always stores them as
     * record ID 1.
     */
    public static boolean saveRecords() {
    	Enumeration en;
		String data = "";
    	String k;
    	en = records.keys();
		while (en.hasMoreElements())
		{
			k = (String)en.nextElement();
			data += k + '|' + records.get(k) + '|';
		}
    	boolean z = false;
		byte[] record = data.getBytes();
        try
        {
        	RecordStore rs = RecordStore.openRecordStore("pams", true);
			if (null != rs)
			{
				if (rs.getNextRecordID() < 1)
					rs.addRecord(record, 0, 1);
				// On a fresh store the next ID is 1, so addRecord creates record 1; after that
				// record 1 is overwritten in place.
				if (rs.getNextRecordID() == 1)
					rs.addRecord(record, 0, record.length);
				else
					rs.setRecord(1, record, 0, record.length);
            	z = true;
            	rs.closeRecordStore();
        	}
        }
        catch (RecordStoreException res) { res.printStackTrace(); }
        return z;
    }
    public static void putRecord(String key, String sValue) {
    	print("store " + key + sValue);
    	if (!recordsLoaded) loadRecords();
    	// A key starting with '*' clears every stored pair and ignores sValue, and saveRecords
    	// then writes an empty record.
    	boolean clr = key.charAt(0) == '*';
    	if (clr) records.clear();
    	else records.put(key, sValue);
    	saveRecords();
    }
}

/*
 * Runs the app's screen stack and its command interpreter. A command string holds commands chained
 * with "~~", and each command is a list of tokens separated by '|'. runCommands parses each one
 * into the shared commandTokens and turns it into a push, pop, navigation, SMS, sound or exit,
 * then shows the top screen. A screen takes its pageName from commandTokens[1] when it is built,
 * so parsing must happen first. runFrame alternates idle and repaint work with key repeat and
 * memory logging, then fires due DelayedCalls. onKeyPressed and onKeyReleased map raw keys to a
 * high/low action pair and a repeat timer that runFrame drives.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import survol.FM.FM;

public abstract class AppScreen implements StringListener {
  // Type of this screen (the part of the command after the first vertical bar).
  public String pageName;
  // Set when the next command could not be run yet; show() retries it.
  public boolean actionPending;
  // Set when runFrame() should repaint this screen.
  public boolean needsRepaint=false;

  // The commands and their arguments, as strings.
  public static String[] commandTokens=new String[32];
  // The number of tokens that were filled in |commandTokens|.
  public static int tokenCount;
  // The first token as a non-negative integer.
  public static int pageLimit;
  public static Frame site;
  // The command that is currently being executed.
  public static String commandLine;
  // Stack of screens; the top one is shown.
  public static AppScreen[] pageStack =new AppScreen [15];
  // Index of the current entry in pageStack.
  public static int stackDepth;
  public static Navigator navigator;

  public static DoubleBufferCanvas viewHost;
  public static boolean loadingFlag;
	/**
	 * Set by the DIAL command; the next toggleMenu only clears it and reshows the screen instead
	 * of going back.
	 */
	public static boolean backSuppressed;
	
  public static String propertyText;
  // Frame number, incremented by runFrame().
  public static int frameCounter;
  /**
   * Re-entry counter for runFrame; a nested call sees a value other than 1 and returns at once.
   */
  public static int frameReentry=0;
  /**
   * Counters held as digit characters, so subtracting '0' gives their value. Index 1 is
   * raised while runFrame runs, index 6 while onKeyPressed runs, and hasMemoryHeadroom reads
   * indexes 8 and 9.
   */
  public static char[] busyCounters
      ={'0', '0', '0', '0', '0', '0', '0', ',', '0', '0'};
  public static int oomLimit;
  // Decremented on each out-of-memory error; a warning page is shown when it
  // reaches 0.
  public static int oomCountdown=-1;
  /**
   * -1 means no key action is pending, a value above 0 counts frames until repeat starts, and 0
   * means repeating on every odd frame.
   */
  public static int repeatTimer=-1;
  public static int keyActionHigh;
  public static int keyActionLow;
  // Previous key code, used to detect repeated debug keys.
  public static int lastKey;
  public static int memoryThreshold;

  public final String toString() { return "S."+pageName;  }

  /**
   * Subclasses must be built right after commandTokens[1] holds their name, as runCommands,
   * initialize and runFrame arrange.
   */
  public AppScreen() {
    pageName=commandTokens[1];
  }

  public abstract void onKeyEvent(int actionHigh, int actionLow, int repeat);

  public abstract String nextCommand(boolean nocancel);

  public void onIdle() {}
  public void onExit() {}

  public boolean handleKey(int key, int type) { return false; }

  public abstract void bindSite(Frame s);

  public abstract Object getDisplayable();

  public final void show() {
    // Retries a command that onValue could not run while this screen was not on top.
    if (actionPending) onValue(null);
    Gfx.setCurrentScreen(getDisplayable());
  }

  public void requestRepaint() {
    // The flag is cleared before painting, so a repaint request made during paint schedules
    // another one.
    needsRepaint=false;
    Canvas d=(RenderCanvas)getDisplayable();
    if (d==null) return;
    d.repaint();
  }

  public static void setSite(Frame s) {
    site=s;
    commandLine=s.getAction();
  }

  // Returns whether |commandLine| could be understood. Also sets pageLimit and
  // commandTokens
  public static boolean parseCommandLine() {
    String cmd;
    int p=0, q=0, t=0, len=commandLine.length();
		// Stops after 32 tokens, or once no further '|' is found; that last token runs to the end
		// of the line.
		for (tokenCount=0; tokenCount<commandTokens.length && 0<=p; ++tokenCount) {
      if (0<=(p=Util.indexOfFrom(commandLine, "|", q))) {
        cmd=commandLine.substring(q, p++);
      } else {
        cmd=commandLine.substring(q, len);
      }
      q=p;
      commandTokens[tokenCount]=cmd;
    }
    // Unused slots are blanked so tokens from an earlier command never leak, and reads of
    // commandTokens[2] or [3] get "" instead of null.
    for (t=tokenCount; t<commandTokens.length; ++t) {
      commandTokens[t]="";
    }
    // For "|home" the tokens are "" and "home", so pageLimit is 0; for "2|POP", pageLimit is 2.
    pageLimit=commandTokens[0].length()==0 ? 0
        : Util.parseInt(commandTokens[0]);
    if (pageLimit<0) pageLimit=0;
    if (tokenCount<2) {
      Util.logError(2001, commandLine);
      return false;
    }
    return true;
  }

  public static AppScreen pushPage(AppScreen p) {
    repeatTimer=-1;
    navigator
        .setScaledPending(0, 0, 0);
    // When the stack is full, the top entry is overwritten instead of growing past 15.
    if (1+(stackDepth)>=pageStack.length) {
      --stackDepth;
      Util.logError(2005, null);
    }
    pageStack[++stackDepth]=p;
    return p;
  }

  private static void popPage() {
    pageStack[stackDepth].onExit();
    pageStack[stackDepth]=null;
    Util.checkCondition(stackDepth>0, 2006);
    --stackDepth;
  }

  public static AppScreen popPages(int n) {
    repeatTimer=-1;
    // n of 0 means: pop until a NavigatorBridge is on top. The bridge at index 0, placed by
    // initialize, ends the loop.
    if (n==0&&stackDepth>0) {
      navigator
          .resetView();
      do {
        popPage();
      } while (pageStack[stackDepth] instanceof NavigatorBridge==false);
    } else {
      while (n>0&&stackDepth>0) {
        popPage();
        --n;
      }
    }
    return currentPage();
  }

  public static AppScreen currentPage() {
    return (stackDepth<0) ? null : pageStack[stackDepth];
  }

  public static void showCurrent() {
    HtmlFormCanvas.header=null;
    if (0<=stackDepth) currentPage().show();
  }

  public static void runCommands(String s) {
    Util.checkCondition(s!=null, 2008);
    String cmd;
    int p, q=0;
    s=navigator.page.expandTemplate(s);
    // "|SEEK|x~~2|POP" runs as two commands in turn, each parsed into the same shared
    // commandTokens.
    while (s.length()>0) {
      p=Util.indexOfFrom(s, "~~", q);
      if (p<0) {
        commandLine=s;
        s="";
      } else {
        commandLine=s.substring(0, p);
        s=s.substring(p+2);
      }
      if (parseCommandLine()) {
        // indexOf matches substrings too, so any token found at one of these offsets picks that
        // case (for example "GO" gives 6), and tokens not found take the default case.
        p="SMSEEKGOTOPREQENDIALPOPLAY"
          .indexOf(commandTokens[1]);
        switch (p) {
          default:
            if (commandTokens[1].equals("FM")) {
              pushPage(new NavigatorBridge());
            } else {
              pushPage(new PageFrame());
            }
            break;
          // "S" alone only reshows the current screen; "SMS|number|text" sends a message.
          case 0: // S or SMS
            if (commandTokens[1].length()==1)
              showCurrent();
            else
            Platform.sendSms(commandTokens[2], commandTokens[3]);
            break;
          case 2: // SEEK
            navigator.navigateTo(
                commandTokens[2], false);
            break;
          case 6: // GOTO
            navigator.navigateTo(commandTokens[2],
                true);
            break;
          case 10: // PREQ
            Platform.requestPlatform(commandTokens[2]);
            break;
          // Returns without showCurrent and drops any commands left after "~~".
          case 14: // END
            FM.end();
            return;
          case 16: // DIAL
            // The current screen is pushed a second time before the text box appears. Returns
            // without showCurrent, which would hide the text box.
            backSuppressed=true;
            pushPage(currentPage());
            Gfx.showTextBox(commandTokens[2], commandTokens[3]);
            return;
          case 20: // POP
            popPages(pageLimit);
            break;
          case 22: // PLAY
            cmd=commandTokens[2];
            if (cmd.length()>0) {
              Platform.playSound(cmd);
            }
            break;
        }
      }
    }
    // Shown once after all commands, not after each one.
    showCurrent();
  }

  public static void runNextCommand(boolean nocancel) {
    String k=currentPage().nextCommand(nocancel);
    if (k!=null) {
      runCommands(k);
    }
  }

  public static void returnToHome() {
    if (!(currentPage() instanceof NavigatorBridge)) {
      // Pops one screen at a time until a NavigatorBridge is on top, then runs that bridge's next
      // command.
      while (currentPage() instanceof NavigatorBridge==false) {
        popPages(1);
      }
      showCurrent();
    }
    runNextCommand(false);
  }

  private static String currentPageName() {
    String p=currentPage().pageName;
    // Menu screens report null, which makes toggleMenu go back instead of opening another menu.
    if (p.startsWith("menu_")) p=null;
    return p;
  }

  public static void popAndShow() {
    popPages(1).show();
  }

  // Goes to or from the menu, depending on the current page.
  public static void toggleMenu() {
    String p=currentPageName();
    // On a menu screen, pops it; after DIAL, only clears the flag. Either way the top screen is
    // then shown.
    if (p==null||backSuppressed) {
      if (backSuppressed) {
        backSuppressed=false;
      } else {
        popAndShow();
      }
      showCurrent();
    } else {
      p="menu_"+p;
      // A screen named "news" opens "menu_news" if the site defines it, or else the generic
      // "menu_".
      if (null==site.getAttributeValue(p)) p="menu_";
      runCommands("|"+p);
    }
  }

  public static String getProperty(String s) {
    String r=FM.msFM.getAppProperty(s);
    // Application properties take precedence; an empty value falls through to ps.txt, which is
    // read once and cached in propertyText.
    if (r!=null&&r.length()>0) return r;

    if (propertyText==null) {
      propertyText=new ResourceSource("ps.txt").readString();
      if (propertyText==null) { // No property file found.
        propertyText="";
      }
    }
    // Lines in ps.txt have the form "key: value". The value must be followed by a newline to be
    // found.
    s="\n"+s+": ";
    int p, q;
    if (0>(p=propertyText.indexOf(s)) || 0>(q=propertyText.indexOf("\n",
        p+s.length()))) {
      return null;
    }
    // Steps back over a '\r' before the newline, so "\nap: x\r\n" yields "x".
    if (propertyText.charAt(--q)!='\r') ++q;
    return propertyText.substring(p+s.length(), q);
  }

  public static void logDeviceInfo() {
    String oem=getProperty("oem");
    if (oem==null) oem="m"; // Default OEM.
    // An 's' is appended to the OEM name for these msKeys values.
    if ("rxtvuw4".equals(FM.msKeys)
        ||"?>=<;w4".equals(FM.msKeys)||FM.msKeys.startsWith("6534")) {
      oem+='s';
    }
    ConfigReader.load("app", getProperty("app"));
    ConfigReader.load("oem", oem);
    ConfigReader.load("oemkey", getProperty("oemkey"));
    FM.print(getProperty("stamp")+", oem="+oem);
  }

  public static void initialize() {
    navigator=new Navigator();
    viewHost.initBuffers();
    frameCounter=0;
    Frame.display=navigator;
    String key, value;
    char[] chars={'a', 'i', 'd'};
    // Reads the properties "bid" to "yid".
    while ('z'>++chars[0]) {
      key=new String(chars);
      value = getProperty(key);
      if (chars[0]=='u') {
        String v2;
        // For "uid" a value kept in the record store wins over the property; a property value with
        // no stored record is saved, so later starts reuse it.
        if (null!=(v2=FM.getRecord(key))) {
          value=v2;
        } else if (value!=null) {
          FM.putRecord(key, value);
        }
        if (value != null) {
          ByteSource.extraQuery = "uid="+value;
         }
      }
      if (value != null) {
        Navigator.rootPage
            .setAttribute(key, value);
      }
      if (value != null) {
        FM.print(key+"="+value);
      }
    }
    navigator.initConfig();
    // Start from home page
    runCommands("|home");
    // Parsing this line first gives the bridge's constructor "FM" as pageName. The bridge is then
    // put at the stack bottom, where popPages(0) and returnToHome stop.
    commandLine="|FM|\\\\";
    parseCommandLine();
    pageStack[0]=new NavigatorBridge();
  }

  // Runs the screen's next command if it is still the current page;
  // otherwise marks the command as pending.
  public final void onValue(String s) {
    // The pending flag is cleared first, so show() retries only if this attempt also fails.
    actionPending=false;
    s=nextCommand(false);
    if (s!=null && currentPage()==this) {
      runCommands(s);
    } else {
      // Do not run the command now (anymore)
      actionPending=true;
    }
  }

  public static void logError(Throwable x, int code) {
    repeatTimer=-1;
    if (x==null||x instanceof OutOfMemoryError) {
      // From a positive value each out-of-memory error counts down to 0 and stays there; at -1 the
      // decrement is undone, so -1 never reaches 0.
      --oomCountdown;
      if (oomCountdown<0) ++oomCountdown;
      FM.print(oomCountdown+"");
      FM.print("OOM@");
    } else {
      FM.print("threw "+x);
    }
    FM.print("@"+code);
  }

  // Runs one frame: idle work, key repeat, memory checks and due delayed calls.
  public static void runFrame() {
    AppScreen s;
    ++busyCounters[1];
    // Also returns when the stack is empty; in both cases it undoes its own increments.
    if (1!=(++frameReentry) || null==(s=currentPage())) {
      --busyCounters[1];
      --frameReentry;
      if (frameReentry!=0) {
        FM.print("WSync="+frameReentry);
      }
      return;
    }
    try {
      ++frameCounter;
      // The warning page is built by putting "warn_oom" into commandTokens[1] for the PageFrame
      // constructor, then restoring it. The countdown is reset to oomLimit.
      if (0==oomCountdown) {
        oomCountdown=oomLimit;
        FM.print("nOOMs rep");
        logMemory();
        String k=commandTokens[1];
        commandTokens[1]="warn_oom";
        pushPage(new PageFrame());
        commandTokens[1]=k;
        showCurrent();
      } else if (0==(frameCounter&1)) {
        s.onIdle();
        navigator.flushIfDirty();
        if (s.needsRepaint) {
          s.requestRepaint();
        }
      } else {
        FM.tick();
        repeatKey();
        // Only odd frames get here, so the mask 62 makes this true when frameCounter is 1 more
        // than a multiple of 64, such as 65 or 129.
        if (0==((frameCounter)&(63 &~1))) logMemory();
      }
      // Runs every frame, including the warning frame, inside the try so a failing callback is
      // logged with code 2010.
      DelayedCall.runDue();
    } catch (Throwable x) {
      try {
        logError(x, 2010);
      } catch (Throwable y) {}
    }
    --frameReentry;
    --busyCounters[1];
    if (frameReentry!=0) {
      FM.print("WSync="+frameReentry);
    }
  }

  public final static boolean isSpecialPlatform() {
    return -1<FM.msPlatform.indexOf("t.bb");
  }

  private static void repeatKey() {
    if (repeatTimer<0) return;
    if (repeatTimer>0) {
      --repeatTimer;
      return;
    }
    // A menu action (low byte 15) fires toggleMenu once; dropping the timer below 0 stops any
    // further repeat.
    if (15==(keyActionLow)) {
      --repeatTimer;
      toggleMenu();
      return;
    }
    AppScreen s=currentPage();
    // An empty action sends handleKey(-33, 0) once. Other actions keep the timer at 0 and call
    // onKeyEvent with repeat -2 on every odd frame until release.
    if (keyActionHigh==0&&keyActionLow==0) {
      s.handleKey(-33, 0);
      --repeatTimer;
    } else {
      s.onKeyEvent(keyActionHigh,
          keyActionLow, -2);
    }
  }

  public static final void
  onKeyReleased() {
    try {
      int high=keyActionHigh;
      int low=keyActionLow;
      int timer=repeatTimer;
      // State is copied and cleared first, so an exception still leaves no key pending.
      repeatTimer=-1;
      keyActionLow=0;
      keyActionHigh=0;
      // No timer means the press was already handled in onKeyPressed, so the release is ignored.
      if (timer<0) return;
      if (15==low) {
        if (!currentPage().handleKey(0, 8)) {
          runNextCommand(true);
        }
      } else {
        // The timer already reached 0, so repeats were delivered. On platforms other than the
        // special one, a scroll step is taken and the release goes out as an empty action.
        if (timer<=0&&!isSpecialPlatform()) {
          HtmlFormCanvas.scrollStep(false);
          high=low=0;
        }
        currentPage().onKeyEvent(high, low, timer);
      }
    } catch (Throwable t) {
      logError(t, 2011);
    }
  }

  /**
   * Every return after the increment in onKeyPressed goes through here to undo it.
   */
  private static int releaseKeyLock() { return --busyCounters[6]; }

  public static int onKeyPressed(int k, int type) {
    if (FM.paused) {
      FM.msFM.resumeRequest();
      return 0;
    }
    ++(busyCounters[6]);
    try {
      if (ConfigReader.queryEnabled) {
        FM.print("  key"+k+','+type);
      }
      // A key code of -8 with type 0 is treated as backspace (8).
      if (type==0&&k==-8) k=8;
      if (isSpecialPlatform()&&type==5&&k==8) type=0;
      int l=0;
      AppScreen s=currentPage();
      if (null==s) return releaseKeyLock();
      // A screen that handles the key itself stops mapping; the empty action is armed so the timer
      // later produces handleKey(-33, 0).
      if (s.handleKey(k, type)) {
        keyActionLow=0;
        keyActionHigh=0;
        repeatTimer=ConfigReader.rangeLimit;
        return releaseKeyLock();
      }
      // Outside character mode, digit keys always go through the default branch.
      if (k>=Canvas.KEY_NUM0&&k<=Canvas.KEY_NUM9&&!InputField.charMode) {
        type=0;
      }
      // Types map to actions: 1 gives 255, 2 gives 65280, 5 gives 256, 6 gives 1, 15 gives 15
      // (menu), and 8 gives 14 (next command).
      switch (type) {
        case 1: l=255; break;
        case 2: l=65280; break;
        case 5: l=256; break;
        case 6: ++l; break;
        case 15:
          l=type;
          break;
        case 8:
          l=14; break;
        default:
          if (k==8) { // BACKSPACE
            l=65024;
            break;
          }
          if (k==0) {
          } else {
            for (int i=0;;) {
              // Check if this is the primary or second assigned key.
              if (k==ConfigReader.keyCodes[i]
                  || k==ConfigReader.keyCodes[++i]) {
                l=i+14;
                break;
              }
              if (k==10) { // ENTER
                l=14;
                break;
              }
              break;
            }
          }
          break;
      }
      switch (l) {
        case 0:
          String pn=currentPageName();
          boolean fm="FM".equals(pn);
          if (null==pn || fm) {
            // Pressing the same key twice on a menu or FM screen triggers a debug action: 7 shows
            // the log, 9 uploads it, 1 and 3 toggle flags, and star arms the next key.
            if (k==lastKey) {
              if (k==Canvas.KEY_NUM7) {
                runCommands("|SLOG");
              } else if (k==Canvas.KEY_NUM9) {
                new ResourceThread("!fm:logger/index.asp?log="
                    +Util.urlEncode(FM.getLog()),
                    1, null).start();
                k=0;
              } else if (k==Canvas.KEY_STAR) {
                // lastKey becomes -1, so the next key either toggles sEnabled (star) or becomes
                // the primary select key.
                k=-1;
              } else if (k==Canvas.KEY_NUM1) {
                ConfigReader.queryEnabled
                    =!ConfigReader.queryEnabled;
              } else if (k==Canvas.KEY_NUM3) {
                ConfigReader.starEnabled
                    =!ConfigReader.starEnabled;
              }
            } else if (lastKey==-1) {
              if (k==Canvas.KEY_STAR) {
                ConfigReader.sEnabled=
                    !ConfigReader.sEnabled;
              } else {
                ConfigReader.keyCodes[0]=k;
              }
              k=0;
            }
          }
          lastKey=k;
          break;
        case 14:
          runNextCommand(true); break;
        case 15:
          toggleMenu();
          break;
        default:
          // Splits the action into signed bytes: 255 gives high 0 and low -1; 256 gives high 1 and
          // low 0; 65024 gives high -2 and low 0.
          byte high=(byte)(l/256);
          byte low=(byte)l;
          // A repeated press of the action already pending is ignored, so the running timer is not
          // restarted.
          if (repeatTimer>=0 && high==keyActionHigh && low==keyActionLow) {
            ;
          } else {
            keyActionHigh=high;
            keyActionLow=low;
            // Fires at once with repeat -1 and no timer; otherwise the timer is armed for
            // repeatKey and onKeyReleased.
            if (ConfigReader.rangeNegative
                ||(low!=0&&type==k&&isSpecialPlatform())) {
              s.onKeyEvent(high, low, -1);
              repeatTimer=-1;
            } else {
              repeatTimer=ConfigReader.rangeLimit;
            }
          }
          break;
      }
    } catch (Throwable u) {
      logError(u, 2012);
    }
    return releaseKeyLock();
  }

  private static void logMemory() {
    int c=FM.lastFreeMemory;
    int f=FM.getFreeMemoryNoGC();
    f-=c;
    // Logs only after a low-memory condition; the line shows free memory before the check, then
    // live frame counts and cache sizes.
    if (!FM.wasLowMemory()) return;
    StringBuffer s=new StringBuffer();
    s.append("GC").append(c+f);
    if (FM.isLowMemory()) {
      if (navigator.page!=null) {
        synchronized(navigator) {
          c=Frame.liveCount;
          s.append(" Ns").append(c);
          navigator.page.refreshRequest(
              FM.iWarnFM);
          if (Frame.liveCount!=c)
            s.append(">").append(Frame.liveCount);
        }
      }
      if (FM.isLowMemory()) {
        s.append(" Vs")
            .append(PageView.viewList.getMaxSize());
        s.append(" Is")
            .append(ResourceLoader.cache.getMaxSize());
        // Each logged low-memory pass lowers both limits by 2 while the threshold is above 60, so
        // 70 becomes 68.
        if (FM.iCritFM>60) {
          FM.iCritFM-=2;
          FM.iWarnFM-=2;
          s.append(" min=")
						  .append(FM.iCritFM);
        }
      }
    }
		s.append('>').append(FM.lastFreeMemory);
    FM.print(s.toString());
  }

  // Checks the busy counters against the memory threshold, which is lowered
  // when memory is low.
  public static boolean hasMemoryHeadroom(int thres) {
    int m, t=memoryThreshold;
    if (FM.wasLowMemory()) {
      if ((m=FM.getFreeMemory())<80) {
        // With t=100 and 40 free, the limit becomes 50 + 50*40/80 = 75. Below 80 free it scales
        // linearly between t/2 and t.
        m=(t/2) + (t/2)*m/80; // Use range [t/2, t]
        t=m;
      }
    }

    // Both digit counters must stay under the limit. Counter 9 is weighted by thres+1, so with
    // thres 2 and digit 3 the check is 12 < t.
    return
      busyCounters[8]-'0' <t &&
      (busyCounters[9]-'0' +1)*(1+thres) <t;
  }

}

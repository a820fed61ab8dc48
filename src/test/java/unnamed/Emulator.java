package unnamed;

import java.io.File;
import java.net.Socket;

import org.microemu.app.Headless;

import survol.FM.FM;

/**
 * Starts the server stand-in and the MIDlet in MicroEmulator's Headless mode once for all tests,
 * then stops the MIDlet's timer so that the tests run the frames themselves.
 */
public class Emulator {
    public static final File POSTS = new File("target/posts.txt");
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        POSTS.delete();
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/Server.java", "8080", "stubs/www", POSTS.getPath()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", 8080)) {
                break;
            } catch (Exception e) {
                if (i > 300) throw e;
                Thread.sleep(100);
            }
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "survol.FM.FM"});
        until(() -> FM.msFM != null && FM.msFM.gameTask != null && AppScreen.pageStack[0] != null);
        FM.msFM.timer.cancel();
        until(() -> Navigator.rootPage.firstChild.nextSibling.firstChild != null);
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs frames until the condition holds; fails after about 10 seconds. */
    public static void until(Condition c) throws InterruptedException {
        for (int i = 0; !c.holds(); i++) {
            if (i > 500) throw new AssertionError("timed out");
            if (FM.msFM != null && FM.msFM.gameTask != null) AppScreen.runFrame();
            Thread.sleep(20);
        }
    }

    public static void frames(int n) {
        while (n-- > 0) AppScreen.runFrame();
    }

    /** Presses and releases a key with its game action. */
    public static void key(int code, int action) {
        AppScreen.onKeyPressed(code, action);
        AppScreen.onKeyReleased();
    }

    /** Runs commands from the home page, as the program does at start. */
    public static void home() {
        AppScreen.popPages(0);
        AppScreen.site = Navigator.rootPage;
        AppScreen.runCommands("|home");
    }

    /** What the server stand-in has recorded of the posts. */
    public static String posts() {
        try {
            return new String(java.nio.file.Files.readAllBytes(POSTS.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /** The captions of the current page's entries, white space folded to single spaces. */
    public static String text() {
        StringBuffer b = new StringBuffer();
        for (MenuEntry e = ((PageFrame) AppScreen.currentPage()).page.firstLine; e != null; e = e.next) {
            b.append(e.caption).append(' ');
        }
        return b.toString().replaceAll("\\s+", " ");
    }
}

/*
 * Checks that DelayedCall holds listener calls until their frame count is due and that runDue then
 * runs them in order. The test sets AppScreen.frameCounter itself instead of running frames, and
 * every listener appends its name and value to one shared buffer.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class DelayedCallTest {
    static StringBuffer calls = new StringBuffer();

    static StringListener listener(final String name) {
        return new StringListener() {
            public void onValue(String value) {
                calls.append(name).append(value);
            }
        };
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void runsDueCallsInOrderOncePerTarget() {
        StringListener a = listener("a"), b = listener("b"), c = listener("c");
        // Delays count from now; a's second call (delay 3) replaces its first (delay 5), so a runs
        // only once, with 4.
        int now = AppScreen.frameCounter;
        new DelayedCall(a, 5, "1");
        new DelayedCall(b, 2, "2");
        new DelayedCall(c, 2, "3");
        new DelayedCall(a, 3, "4");
        AppScreen.frameCounter = now + 2;
        DelayedCall.runDue();
        assertEquals("b2c3", calls.toString());
        AppScreen.frameCounter = now + 10;
        DelayedCall.runDue();
        assertEquals("b2c3a4", calls.toString());
        new DelayedCall(a, 1, "5");
        // removeTarget drops a's pending call, so nothing runs even after it is due.
        DelayedCall.removeTarget(a);
        AppScreen.frameCounter = now + 20;
        DelayedCall.runDue();
        assertEquals("b2c3a4", calls.toString());
    }
}

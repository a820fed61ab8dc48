/*
 * Drives the form page through the emulator with key presses. It opens the Form entry, types with
 * multi-tap keys and toggles the tick boxes and radio marks. It then submits and checks the FORM
 * variable, the body the server records and the reply loaded into the frame.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The form page: typing, choices and the post of its fields. */
public class FormTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static HtmlFormCanvas page() {
        return ((PageFrame) AppScreen.currentPage()).page;
    }

    private static void select() {
        Emulator.key(-5, 8);
    }

    @Test
    public void typesChoosesAndPostsTheForm() throws Exception {
        // The path is resolved label by label from the root, and select then runs the focused
        // frame's action, which opens the form.
        AppScreen.runCommands("|GOTO|\\Form");
        select();
        assertEquals("form", AppScreen.currentPage().pageName);
        InputField input = (InputField) page().focusedItem();
        // multi-tap: * switches to capitals, 4 4 gives H, a pause commits it, 4 4 4 gives I
        Emulator.key('*', 0);
        Emulator.key('4', 0);
        Emulator.key('4', 0);
        assertEquals('H', input.pendingKey.currentChar());
        // Thirty frames without a key commit the pending character and leave pendingKey null.
        Emulator.frames(30);
        assertNull(input.pendingKey);
        Emulator.key('4', 0);
        Emulator.key('4', 0);
        Emulator.key('4', 0);
        // Game action 6 is DOWN in MIDP; moving the focus ends the second run of taps, so the
        // field reads HI.
        Emulator.key(-2, 6);
        assertEquals("HI", input.field.getText());
        // the tick boxes toggle, the radio mark moves
        select();
        // b is added after the already chosen a; fieldText shows the backslash separator as a
        // comma.
        assertEquals("b,a", fieldText("c"));
        Emulator.key(-2, 6);
        Emulator.key(-2, 6);
        select();
        assertEquals("l", fieldText("r"));
        // Three moves up return to the tick boxes, where select takes b out again and leaves a.
        Emulator.key(-1, 1);
        Emulator.key(-1, 1);
        Emulator.key(-1, 1);
        select();
        assertEquals("a", fieldText("c"));
        Emulator.key(-2, 6);
        Emulator.key(-2, 6);
        select();
        assertTrue(AppScreen.currentPage() instanceof NavigatorBridge);
        // The zZ= pair comes first and q last, and the server receives the same body with uid=u1
        // added.
        assertEquals("zZ=&r=l&c=a&h=1&q=HI", PageFrame.getVariable("FORM"));
        Emulator.until(() -> Emulator.posts().contains("/form.xml zZ=&r=l&c=a&h=1&q=HI&uid=u1\n"));
        Frame form = AppScreen.navigator.getPage();
        Emulator.until(() -> form.request.state == 2);
        // The reply loaded into the frame has a child labelled with the posted q field as its
        // second-to-last child.
        assertEquals("q=HI", form.lastChild.prevSibling.getLabel());
    }

    private static String fieldText(String key) {
        // formFields holds the last field added; the parent links lead back through the earlier
        // ones until the key matches.
        FileEntry f = page().formFields;
        while (!f.key.equals(key)) f = f.parent;
        return f.getText().replace('\\', ',');
    }
}

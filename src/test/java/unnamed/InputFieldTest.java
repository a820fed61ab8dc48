/*
 * Unit tests for multi-tap text entry: how a phone key cycles through its characters,
 * capitalisation in sentence mode, soft delete with restore, and a character mode that types keys
 * as they are. Each test builds a fresh field through the field helper, on a canvas tied to the
 * root page. The emulator is started once for the whole class.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class InputFieldTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /**
     * A null mode gives plain typing: below, one tap of '2' yields 'a'.
     */
    private static InputField field(String mode) {
        return new InputField(new HtmlFormCanvas("", Navigator.rootPage, 1), new FileEntry(null, "q", ""), null, false, mode, 0);
    }

    // taps a phone key n times and commits the character
    private static void tap(InputField f, char key, int n) {
        while (n-- > 0) f.handleKey(key, 0);
        // Committing ends the multi-tap run. That is why tapping '4' twice and then three times
        // gives two separate letters instead of one long cycle.
        f.commitPending();
    }

    @Test
    public void keysCycleThroughTheirCharacters() {
        // "7pqrsPQRS" has nine characters, and this keypad starts on 'p' at index 1.
        MultiTapKeypad k = new MultiTapKeypad(7, 2);
        assertEquals("7pqrsPQRS", k.chars);
        assertEquals('p', k.currentChar());
        // Moving back two from index 1 wraps past the start to index 8, the final 'S'.
        k.move(-2);
        assertEquals('S', k.currentChar());
        assertEquals("ABCabc2", new MultiTapKeypad(2, 0).chars);
        assertEquals('.', new MultiTapKeypad(1, 2).currentChar());
        assertEquals('1', new MultiTapKeypad(1, -1).currentChar());
        // keyDigit gives the key's own digit wherever the cycle stands.
        assertEquals('7', k.keyDigit());
    }

    @Test
    public void sentenceModeCapitalisesAfterAFullStop() {
        InputField f = field("Aa");
        tap(f, '4', 2);
        tap(f, '4', 3);
        tap(f, '1', 1);
        tap(f, '#', 1);
        tap(f, '2', 1);
        // Trace: two taps of '4' give 'H' at the start, three more give 'i', '1' gives '.', '#'
        // gives the space, and '2' gives 'A', capitalised again after the full stop.
        assertEquals("Hi. A", f.caption);
        // * turns sentence mode into capitals
        f.handleKey('*', 0);
        tap(f, '2', 1);
        assertEquals("Hi. AA", f.caption);
    }

    @Test
    public void softDeleteKeepsTheCharacterForRestoring() {
        InputField f = field(null);
        tap(f, '2', 1);
        tap(f, '3', 1);
        // With "ad" committed, -1 takes 'd' off the caption but keeps it as pending text.
        f.onKeyPress(-1, 0);
        assertEquals("a", f.caption);
        assertEquals("d", f.pendingText);
        // Key 1 puts the held 'd' back; -2 then deletes it again.
        f.onKeyPress(1, 0);
        assertEquals("ad", f.caption);
        f.onKeyPress(-2, 0);
        assertEquals("a", f.caption);
        f.handleKey('5', 0);
        // While a key ('5') is still pending, -1 drops the pending key and leaves the caption as
        // it is.
        f.onKeyPress(-1, 0);
        assertNull(f.pendingKey);
        assertEquals("a", f.caption);
        // Losing focus writes the caption into the underlying field.
        f.setFocused(true);
        f.setFocused(false);
        assertEquals("a", f.field.getText());
    }

    @Test
    public void characterModeTypesStraight() {
        InputField f = field(null);
        InputField.charMode = true;
        try {
            f.handleKey('x', 0);
            f.handleKey('*', 0);
            assertEquals("x*", f.caption);
        } finally {
            // charMode is static, so it is reset in finally to keep other tests in the default
            // mode.
            InputField.charMode = false;
        }
    }
}

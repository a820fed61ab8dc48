/*
 * Tests template expansion on a small frame tree built once: parent P, carrying color and act,
 * with children A, B and C under the root page. Expansions check attribute inheritance, scopes
 * that reach neighbours, the parent, children, the root and the focused frame, and variables,
 * loops, conditions and command-line tokens.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import survol.FM.FM;

public class TemplateTest {
    /**
     * Static frames shared by every test; start links them into the tree in child order.
     */
    static Frame parent = new Frame(), first = new Frame(), second = new Frame(), third = new Frame();

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        parent.setAttribute("l", "P");
        parent.setAttribute("color", "red");
        parent.setAttribute("act", "|x");
        first.setAttribute("l", "A");
        second.setAttribute("l", "B");
        third.setAttribute("l", "C");
        Navigator.rootPage.addChild(parent);
        parent.addChild(first);
        parent.addChild(second);
        parent.addChild(third);
    }

    @Test
    public void attributesInheritExceptLocalKeys() {
        // B inherits color from P, but act expands empty and i gives 1 as the second child.
        assertEquals("B red  1", second.expandTemplate("{=l=} {=color=} {=act=} {=i=}"));
        // k[9] names no child, so it expands empty after P's 3 children.
        assertEquals("3 \\\\P\\B", parent.expandTemplate("{=nkids=} {=k[9].nkids=}") + second.expandTemplate("{=f=}"));
    }

    @Test
    public void scopesReachNeighboursParentChildrenRootAndFocus() {
        assertEquals("C A P B u1", second.expandTemplate("{=next.l=} {=prev.l=} {=p.l=} {=p.k[1].l=} {=eve.uid=}"));
        assertEquals(AppScreen.navigator.getPage().getLabelText(), second.expandTemplate("{=@.l=}"));
        // An assignment through the p scope writes the attribute on the parent itself.
        second.expandTemplate("{=p.mark=`set`=}");
        assertEquals("set", parent.getAttribute("mark"));
    }

    @Test
    public void variablesLoopsAndConditions() {
        assertEquals("v:x", first.expandTemplate("{=$v=`x`=}v:{=$v=}"));
        // Trace: $i starts at 0, and each pass prints it and adds 1 while TEST 3>$i holds, giving
        // 0, 1, 2.
        assertEquals("012", first.expandTemplate("{=$i=0=}{=LOOP[=}{=TEST 3>{=$i=}=}{=$i=}{=$i={=$i=}+1=}{=]=}"));
        assertEquals("<b>", first.expandTemplate("<{=IF[=}{=TEST 0=}a{=]ELSE[=}b{=]=}>"));
        assertEquals("<a>", first.expandTemplate("<{=IF[=}{=TEST 1=}a{=]ELSE[=}b{=]=}>"));
        assertEquals("(y)", first.expandTemplate("({=IF[=}{=IF[=}{=TEST 0=}n{=]=}y{=]=})"));
        // A failing TEST outside any block makes the whole expansion null.
        assertNull(first.expandTemplate("a{=TEST 0=}"));
        // "{==" evaluates 3+4, and text outside tokens, entity included, is copied as it is.
        assertEquals("7&amp;", first.expandTemplate("{==3+4=}&amp;"));
    }

    @Test
    public void commandTokensAndUnclosedBlocks() {
        AppScreen.commandLine = "|tpl|one|two";
        AppScreen.parseCommandLine();
        // After parsing "|tpl|one|two", token 1 is "tpl" and token 3 is "two".
        assertEquals("tpl two", first.expandTemplate("{=1=} {=3=}"));
        first.expandTemplate("{=LOOP[=}x");
        // An unclosed LOOP block logs DE=2105.
        assertTrue(FM.getLog().contains("DE=2105"));
    }
}

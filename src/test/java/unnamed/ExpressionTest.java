/*
 * Evaluates expression strings with Expression.parseToString and its sibling methods, and compares
 * the results as text. It covers integer arithmetic with parentheses, bitwise and logical
 * operators, and backquoted string literals. It also checks the log entries written for division
 * by zero and for unknown characters.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import survol.FM.FM;

public class ExpressionTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static String eval(String text) {
        return Expression.parseToString(text);
    }

    @Test
    public void arithmeticRunsLeftToRightWithParentheses() {
        assertEquals("14", eval("2*(3+4)"));
        assertEquals("4", eval("7-2-1"));
        // Integer division truncates toward zero, so -7/2 gives -3, not -4.
        assertEquals("-3", eval("-7/2"));
        assertEquals("2", eval("6&3"));
        assertEquals("7", eval("6|3"));
        // Surrounding spaces do not stop the number from being read.
        assertEquals(12, Expression.parseToLength(" 12 "));
    }

    @Test
    public void divisionByZeroSaturatesAndIsLogged() {
        // Division by zero does not throw; it gives the largest int with the dividend's sign and
        // logs an entry.
        assertEquals(String.valueOf(Integer.MAX_VALUE), eval("7/0"));
        assertTrue(FM.getLog().endsWith("DE=2165: ?"));
        assertEquals(String.valueOf(Integer.MIN_VALUE), eval("-7/0"));
    }

    @Test
    public void comparisonsAndLogicGiveBooleans() {
        assertEquals("1", eval("3>2"));
        assertEquals("0", eval("2<=1"));
        assertEquals("1", eval("2>=2"));
        assertEquals("1", eval("1==1"));
        assertEquals("0", eval("1!=1"));
        assertEquals("0", eval("1&&0"));
        assertEquals("1", eval("0||1"));
        assertEquals("1", eval("!(1>2)"));
        // parseNonEmpty is false both for a false comparison and for an empty literal.
        assertTrue(Expression.parseNonEmpty("2>1"));
        assertFalse(Expression.parseNonEmpty("2>1&&0"));
        assertFalse(Expression.parseNonEmpty("``"));
    }

    @Test
    public void literalsJoinCutAndEncode() {
        assertEquals("abcd", eval("`ab`+`cd`"));
        // Minus on literals removes the substring, so abc less b leaves ac, and X is then
        // appended.
        assertEquals("aXc", eval("`abc`-`b`+`X`"));
        assertEquals("1", eval("`ab`==`ab`"));
        assertEquals("0", eval("`ab`==`a`"));
        // A leading & URL-encodes the literal: the space becomes %20 and the ampersand %26.
        assertEquals("a%20b%26", eval("&`a b&`"));
    }

    @Test
    public void unknownCharactersAreLogged() {
        // y is not part of the expression syntax, so it is logged as the unknown character.
        eval("2+y");
        assertTrue(FM.getLog().endsWith("DE=2160: y"));
    }
}

/*
 * Checks the helper rules for text input and version ordering by calling the static TextChecker
 * and VersionHelper methods directly.
 */
package com.ixnovio.platform.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixnovio.platform.SdkTestCase;

import org.junit.Test;

/**
 * The shared helper rules: input checks and version order.
 */
public class HelperRulesTest extends SdkTestCase {

	@Test
	public void textCheckerRules() {
		assertTrue(TextChecker.isEmail("a.b@example.com"));
		assertFalse(TextChecker.isEmail("12345678"));
		// An address needs a dot in its domain: "a@b" is rejected.
		assertFalse(TextChecker.isEmail("a@b"));
		assertTrue(TextChecker.isPasswordValid("123456"));
		// Passwords need at least 6 characters: "123456" passes but "12345" does not, and null is
		// rejected.
		assertFalse(TextChecker.isPasswordValid("12345"));
		assertFalse(TextChecker.isPasswordValid(null));
		assertTrue(TextChecker.isUrl("https://example.com/a?b=1"));
		assertFalse(TextChecker.isUrl("example.com"));
		assertFalse(TextChecker.isUrl("Update now"));
		// isNull is true for the literal text "null" and for an empty string, but not for "0".
		assertTrue(TextChecker.isNull("null"));
		assertTrue(TextChecker.isNull(""));
		assertFalse(TextChecker.isNull("0"));
		assertTrue(TextChecker.isFormatedDate("02/29/2000"));
		assertFalse(TextChecker.isFormatedDate("2000-02-29"));
		// Dates must be MM/dd/yyyy with a real month and day: 02/29/2000 passes as a leap day,
		// while month 13 and ISO order fail.
		assertFalse(TextChecker.isFormatedDate("13/01/2000"));
	}

	@Test
	public void versionOrder() {
		// compareKey returns 1 when the second version is newer; parts are compared as numbers, so
		// 9 < 16.
		assertEquals(1, VersionHelper.compareKey("3.9.9", "3.9.16"));
		// As numbers 10 > 9, so "3.10" is the newer one and the result is -1.
		assertEquals(-1, VersionHelper.compareKey("3.10", "3.9.16"));
		assertEquals(0, VersionHelper.compareKey("3.9.16", "3.9.16.0"));
		// Text after the numbers does not stop the comparison: 4 > 3 decides it.
		assertEquals(-1, VersionHelper.compareKey("4.1.31-all [0] [PR] 1", "3.9.16"));
		// "3" is treated as 3.0.0, which is lower than 3.9.16.
		assertEquals(1, VersionHelper.compareKey("3", "3.9.16"));
	}
}

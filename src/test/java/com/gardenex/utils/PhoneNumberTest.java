/*
 * Checks phone number validation, conversion to MSISDNs (digits with the country code, no plus)
 * and their display formatting.
 */
package com.gardenex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PhoneNumberTest {

	@Test
	public void czechValidatorTakesNineDigitsAfterAnOptional420() {
		// Separators and a 420 code, bare or after + or 00, are all accepted.
		for (String ok : new String[] {"601111111", "601 111 111", "601-111-111", "420601111111", "+420 601 111 111", "00420601111111"}) {
			assertTrue(ok, Validators.validatePhonePersonalCz(ok));
		}
		// Rejected: eight or ten digits, a trailing space, another country code and a leading 0.
		for (String bad : new String[] {"12345", "60111111", "6011111111", "601111111 ", "+421 905 123 456", "0601111111"}) {
			assertFalse(bad, Validators.validatePhonePersonalCz(bad));
		}
		assertTrue(Validators.validatePhonePersonal("+1 (202) 555-0123"));
		assertTrue(Validators.validatePhonePersonal("1234"));
		assertFalse(Validators.validatePhonePersonal("123"));
		assertFalse(Validators.validatePhonePersonal("+123456"));
	}

	@Test
	public void numbersBecomeMsisdnsWithTheirCountryCode() throws Exception {
		for (String number : new String[] {"601 111 111", "+420 601 111 111", "00420 601 111 111", "420601111111"}) {
			// With region cz a nine-digit number gains 420, and a + or 00 before the code is
			// dropped.
			assertEquals(number, "420601111111", Formatters.sanitizePhoneNumberAsMsisdn(number, "cz"));
		}
		// A number already carrying another country code keeps it despite the region.
		assertEquals("421905123456", Formatters.sanitizePhoneNumberAsMsisdn("421 905 123 456", "cz"));
		assertEquals("12025550123", Formatters.sanitizePhoneNumberAsMsisdn("+1 202 555 0123"));
		for (String[] noCountry : new String[][] {{"12345", "cz"}, {"601111111", null}}) {
			try {
				// Each pair must throw; fail raises an AssertionError, which catch (Exception)
				// does not swallow.
				Formatters.sanitizePhoneNumberAsMsisdn(noCountry[0], noCountry[1]);
				fail(noCountry[0]);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void msisdnsAreGroupedByThreesAfterTheirCountryCode() {
		assertEquals("+420 601 111 111", Formatters.formatMsisdn("420601111111"));
		assertEquals("+1 202 555 0123", Formatters.formatMsisdn("12025550123"));
		// Groups of three follow the code; ten digits after the code end in a group of four.
		assertEquals("+44 770 090 0123", Formatters.formatMsisdn("447700900123"));
		assertEquals("601 111 111", Formatters.formatMsisdnWithoutCountryCode("420601111111"));
		assertEquals("601 111 111", Formatters.formatMsisdnWithoutCountryCode("420601111111", "+420"));
		// The code is stripped only when it matches the given one, with or without plus; otherwise
		// the full international form comes back.
		assertEquals("+420 601 111 111", Formatters.formatMsisdnWithoutCountryCode("420601111111", "421"));
	}
}

package com.gardenex.utils;

import android.text.TextUtils;

/**
 * Static phone number normalisers and formatters; null or empty input is returned unchanged.
 */
public class Formatters {

	//
	// Constants
	//
	
	// 1 and 2 digit country codes
	private static String SHORT_COUNTRY_CODES_PATTERN = "^(1|2[07]|3[0123469]|4[013456789]|5[12345678]|6[0123456]|7|8[1246]|9[0123458])";

	//
	// Methods
	//
	
	/**
	 * Sanitize phone number.<br>
	 * Allowed mobile number formats:
	 * <ul>
	 * <li> 00420123456789
	 * <li> +420123456789
	 * <li> 420123456789
	 * </ul>
	 * 
	 * @param number  phone number to sanitize
	 * @return        sanitized phone number
	 */
	public static String sanitizePhoneNumber(String number) {
		
		return sanitizePhoneNumber(number, null);
	}
	
	/**
	 * Sanitize phone number.<br>
	 * Allowed mobile number formats:
	 * <ul>
	 * <li> 00420123456789
	 * <li> +420123456789
	 * <li> 420123456789
	 * </ul>
	 * 
	 * @param number   number to sanitize
	 * @param country  international country code (lowercase)
	 * @return         sanitized phone number
	 */
	public static String sanitizePhoneNumber(String number, String country) {

		// Null or empty input skips all steps and is returned as is.
		if(!TextUtils.isEmpty(number)) {
			// Check for plus prefix
			boolean plusPrefix = (number.charAt(0) == '+');

			// Remove all non-digit characters
			number = number.replaceAll("[^0-9]", "");

			// Add plus sign if needed
			if(plusPrefix) {
				// The plus is restored because the digit filter above removed it.
				number = "+" + number;
			}

			// Replace 00 prefix with plus sign
			number = number.replaceAll("^00", "+");

			// Try to add plus sign if needed
			if(number.matches("^42[01][0-9]{9}")) {
				// CZE/SVK
				number = "+" + number;
			}
			
			// The 42[01] check above adds "+" for any country, e.g. "420 123 456 789" →
			// "+420123456789". A bare number of exactly 9 digits gets +420 only for lowercase
			// "cz".
			if("cz".equals(country)) {
				if(number.matches("^[0-9]{9}")) {
					// CZ area code
					number = "+420" + number;
				}
			}
		}
		
		return number;
	}

	
	/**
	 * Sanitize phone number as MSISDN number (format withOUT + plus sign).<br>
	 * Allowed mobile number formats:
	 * <ul>
	 * <li> 00420123456789
	 * <li> +420123456789
	 * <li> 420123456789
	 * </ul>
	 * 
	 * @param number  phone number to sanitize
	 * @return        sanitized phone number
	 * @throws Exception  if sanitized number can not be converted to MSISDN
	 */
	public static String sanitizePhoneNumberAsMsisdn(String number) throws Exception {
		
		return Formatters.sanitizePhoneNumberAsMsisdn(number, null);
	}
	
	/**
	 * Sanitize phone number as MSISDN number (format withOUT + plus sign).<br>
	 * Allowed mobile number formats:
	 * <ul>
	 * <li> 00420123456789
	 * <li> +420123456789
	 * <li> 420123456789
	 * </ul>
	 * 
	 * @param number   number to sanitize
	 * @param country  international country code (lowercase)
	 * @return         sanitized phone number
	 * @throws Exception  if sanitized number can not be converted to MSISDN
	 */
	public static String sanitizePhoneNumberAsMsisdn(String number, String country) throws Exception {

		if(!TextUtils.isEmpty(number)) {
			String sanitizedPhoneNumber = Formatters.sanitizePhoneNumber(number, country);

			// Only numbers that end up with a leading plus convert; e.g. 8 bare digits with "cz"
			// throw.
			if(sanitizedPhoneNumber.length() == 0 || sanitizedPhoneNumber.charAt(0) != '+') {
				throw new Exception("Phone number " + number + " [country " + country + "] can not be converted to MSISDN");
			}
			else {
				// Remove + plus prefix
				number = sanitizedPhoneNumber.replaceAll("^[+]", "");
			}
		}

		return number;
	}

	
	/**
	 * Formats MSISDN phone number with whitespace delimiter.<br>
	 * Example: +420 123 456 789
	 * 
	 * @param msisdn  MSISDN
	 * @return        formatted phone number
	 */
	public static String formatMsisdn(String msisdn) {

		if(!TextUtils.isEmpty(msisdn)) {
			String numberWithoutCountryCode;
			// Codes in SHORT_COUNTRY_CODES_PATTERN are 1 or 2 digits; anything else is taken as 3
			// digits. "420123456789" has no short match ("42" isn't listed), so its code is "420".
			// Without a short match, input under 3 characters makes substring(3) throw.
			if(msisdn.matches(SHORT_COUNTRY_CODES_PATTERN + ".*")) {
				// The ^ anchor removes only the leading code.
				numberWithoutCountryCode = msisdn.replaceAll(SHORT_COUNTRY_CODES_PATTERN, "");
			}
			else {
				// Remove 3-digit country code
				numberWithoutCountryCode = msisdn.substring(3);
			}
			
			// Find country code
			String countryCode = msisdn.substring(0, msisdn.length()-numberWithoutCountryCode.length());
						
			// Process
			String formatedNumber = "+" + countryCode + " ";
			for(int i=0; i<numberWithoutCountryCode.length(); i++) {
				formatedNumber += numberWithoutCountryCode.charAt(i);
				// A space follows every third digit except the last, e.g. "123456789" → "123 456
				// 789".
				if(i % 3 == 2 && i < numberWithoutCountryCode.length()-1) {
					formatedNumber += " ";
				}
			}
			
			// Remove empty space at the end of the number
			formatedNumber = formatedNumber.replaceAll(" ([0-9])?$", "$1");
			// A lone final digit has been joined to the previous group, e.g. "1234567890" → "+C
			// 123 456 7890", and with no digits left "+1 " becomes "+1".
			return formatedNumber;	
		}
		else {
			return msisdn;
		}
	}
	
	/**
	 * Formats MSISDN phone number without country code prefix with whitespace delimiters.<br>
	 * Example: 123 456 789
	 * 
	 * @param msisdn  MSISDN
	 * @return        formatted phone number without country code
	 */
	public static String formatMsisdnWithoutCountryCode(String msisdn) {
		
		return formatMsisdnWithoutCountryCode(msisdn, null);
	}
	
	/**
	 * Formats MSISDN phone number without country code prefix with whitespace delimiters.<br>
	 * Example: 123 456 789
	 * 
	 * @param msisdn       MSISDN
	 * @param countryCode  international calling code (non-digit characters are ignored)
	 * @return             formatted phone number without country code
	 */
	public static String formatMsisdnWithoutCountryCode(String msisdn, String countryCode) {
		
		if(!TextUtils.isEmpty(msisdn)) {
			msisdn = formatMsisdn(msisdn);
			if(!TextUtils.isEmpty(countryCode)) {
				// E.g. "+420" → "420". Only digits remain, so the value can go into the regex
				// below.
				countryCode = countryCode.replaceAll("[^0-9]", "");
			}
			if(!TextUtils.isEmpty(countryCode)) {
				// If the given code isn't the one formatMsisdn split off, the prefix stays.
				msisdn = msisdn.replaceAll("^[+]" + countryCode + " ", "");
			}
			else {
				// Remove country code
				msisdn = msisdn.replaceAll("^[+][0-9]* ", "");
			}
		}
		return msisdn;
	}
}

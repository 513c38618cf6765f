package com.gardenex.utils;

public class Validators {
	
	//
	// Methods
	//
	
	/**
	 * Regex pattern for phone number.
	 * Allowed mobile number formats:
	 * <ul>
	 * <li> 00{city} {uid}
	 * <li> +{city} {uid}
	 * <li> +{city} {code} {uid}
	 * <li> 00{city} {code} {uid}
	 * <li> {code} {uid} 
	 * </ul>
	 */
	public static final String PHONE_PATTERN_PERSONAL = "((00|[+])([\\s./()-]*[0-9]){7,15}|([\\s./()-]*[0-9]){4,15})";
	
	/**
	 * Validate personal phone number.
	 * 
	 * @param phone  phone number
	 * @return       True if valid, False otherwise
	 */
	public static boolean validatePhonePersonal(String phone) {
		
		// matches() needs the whole string to fit. With 00 or +, 7–15 digits follow; otherwise
		// 4–15. Separators " ./()-" may precede each digit but not trail the last. Null input
		// throws.
		return phone.matches(PHONE_PATTERN_PERSONAL);
	}
	
	/**
	 * Regex pattern for phone number.
	 * Allowed mobile number formats:
	 * <ul>
	 * <li> 00420123456789
	 * <li> +420123456789
	 * <li> 420123456789
	 * <li> 123456789
	 * </ul>
	 */
	public static final String PHONE_PATTERN_PERSONAL_CZ = "((00|[+])?420)?([\\s./()-]*[0-9]){9}";
	
	/**
	 * Validate personal phone number in CZ format.
	 * 
	 * @param phone  phone number
	 * @return       True if valid, False otherwise
	 */
	public static boolean validatePhonePersonalCz(String phone) {
		
		// Exactly 9 digits after an optional 420, +420 or 00420, e.g. "+420 123 456 789".
		return phone.matches(PHONE_PATTERN_PERSONAL_CZ);
	}

}

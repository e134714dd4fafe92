/*
 * Groups an international number into space-separated blocks for display, and returns any number
 * without a leading plus unchanged.
 */
package be.obravia.kpng.visualvoicemail.Utils;

import androidx.annotation.NonNull;

public class PhoneUtils {

	private PhoneUtils() {
		// private constructor
	}

	@NonNull
	public static String formatNumber(@NonNull String number) {
		return number.startsWith("+") ? formatPhoneNumber(number) : number;
	}

	@NonNull
	private static String formatPhoneNumber(@NonNull String caller) {
		String prefix = "";
		try {
			String number = caller;
			// Moves up to three two-character pairs from the end into prefix, so "+1234567890"
			// becomes "+1234 56 78 90", and the split below gives "+12 34 56 78 90".
			for (int i = 0; i < 3; i++) {
				if (number.length() > 2) {
					prefix = " " + number.substring(number.length() - 2) + prefix;
					number = number.substring(0, number.length() - 2);
				}
			}
			number += prefix;

			return (number.substring(0, 3) + " " + number.substring(3)).trim();
		} catch (Exception e) {
			return caller;
		}
	}
}

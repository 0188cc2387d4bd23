/*
 * Rounds a float to a given number of decimal places, returning a BigDecimal.
 */
package com.talviren.search.helpers;

import java.math.BigDecimal;

public class MathHelper {
	public static BigDecimal round(float floatToRound, int numberOfDecimalPlaces) {
	    // Building the BigDecimal from Float.toString uses the float's short decimal text, not its
	    // exact binary value. For example, 2.345f becomes "2.345", and HALF_UP at 2 places gives
	    // 2.35.
	    BigDecimal roundedDecimal = new BigDecimal(Float.toString(floatToRound));
	    roundedDecimal = roundedDecimal.setScale(numberOfDecimalPlaces, BigDecimal.ROUND_HALF_UP);
	    return roundedDecimal;
	}
}

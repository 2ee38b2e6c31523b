package com.fenmevia.acquisitionapp.common.format;

public class CardNumberFormatter {

    /**
     * Lays the digits into the pattern: each "N" takes the next digit and any other character is
     * copied. The pattern ends the output; digits left over are dropped.
     */
    public static String format(String digits, String pattern) {
        StringBuilder formatted = new StringBuilder();
        int next = 0;
        for (char c : pattern.toCharArray()) {
            if (c != 'N') {
                formatted.append(c);
            } else if (next < digits.length()) {
                formatted.append(digits.charAt(next++));
            }
        }
        return formatted.toString();
    }
}

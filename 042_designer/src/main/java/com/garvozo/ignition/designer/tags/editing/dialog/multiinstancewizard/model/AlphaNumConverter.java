package com.garvozo.ignition.designer.tags.editing.dialog.multiinstancewizard.model;

class AlphaNumConverter {

    private AlphaNumConverter() {}


    /**
     * Converts a 1-based number to bijective base-26 letters, e.g. 1 -> "A", 26 -> "Z", 27 ->
     * "AA", 28 -> "AB". Zero or negative input gives an empty string.
     */
    static String numberToAlphabeticString(int num, boolean isUpperCase) {
        StringBuilder sb = new StringBuilder();

        while (num > 0) {
            // Map num to 0-25 range for indexing purposes
            int remainder = (num - 1) % 26;
            char c = (char) (remainder + (isUpperCase ? 'A' : 'a'));  // Get character via ASCII value

            sb.insert(0, c);  // Add character at the start of the string
            // Subtracting 1 before dividing makes each digit 1-26 rather than 0-25, so 26 yields
            // "Z" instead of "A" followed by a zero digit.
            num = (num - 1) / 26;  // Update num for the next iteration
        }

        return sb.toString();
    }


    /**
     * Inverse of numberToAlphabeticString and case-insensitive per character, e.g. "AB" -> 1*26 +
     * 2 = 28. An empty string gives 0. Letters are not validated, so callers check them first.
     */
    static int alphabeticStringToNumber(String str) {
        int num = 0;

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);

            num = num * 26 + (c - (Character.isUpperCase(c) ? 'A' : 'a') + 1);
        }

        return num;
    }

}

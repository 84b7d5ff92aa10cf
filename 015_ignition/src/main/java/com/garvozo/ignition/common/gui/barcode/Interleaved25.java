package com.garvozo.ignition.common.gui.barcode;

import java.util.ArrayList;
import java.util.List;

/**
 * Interleaved 2 of 5: digits are encoded in pairs, the first digit of a pair in the widths of five bars and the
 * second in the widths of the five spaces between them. The symbol starts with the start character 'A' and ends with
 * the stop character 'B'. An odd number of digits is padded with a leading zero. The optional check digit is the
 * modulo 10 sum with weights 3 and 1, starting with 3 at the rightmost digit. Subclasses supply the element widths
 * for their wide-to-narrow ratio.
 */
public abstract class Interleaved25 implements BarcodeStrategy {

    private static final char START = 'A';
    private static final char STOP = 'B';

    /**
     * @return the patterns of the digits and of the start ('A') and stop ('B') characters
     */
    protected abstract CharacterCode[] getCodes();

    @Override
    public EncodedBarcode encode(String data, boolean append) throws BarcodeException {
        if (data == null || data.isEmpty()) {
            throw new BarcodeException("Nothing to encode.");
        }
        for (int i = 0; i < data.length(); i++) {
            // Character.isDigit also accepts digits of other scripts, and all of them lie above
            // '9'. Rejecting them keeps every charAt - '0' between 0 and 9.
            if (!Character.isDigit(data.charAt(i)) || data.charAt(i) > '9') {
                throw new BarcodeException("Interleaved 2 of 5 encodes digits only: \"" + data + "\"");
            }
        }

        // The check digit is added before padding, so that the count of digits including it comes
        // out even. For example, "123" weighs 3*3 + 2 + 1*3 = 14, giving "1236".
        String text = append ? data + checkDigit(data) : data;
        // A leading zero changes neither the value nor the check digit.
        if (text.length() % 2 != 0) {
            text = "0" + text;
        }

        List<BarcodeElement> elements = new ArrayList<>();
        addAlternating(elements, code(START).widths);
        for (int i = 0; i < text.length(); i += 2) {
            byte[] bars = code(text.charAt(i)).widths;
            byte[] spaces = code(text.charAt(i + 1)).widths;
            // Bar k takes the first digit's k-th width, and the space after it takes the second
            // digit's. Both patterns must be equally long.
            for (int k = 0; k < bars.length; k++) {
                elements.add(element(bars[k], true));
                elements.add(element(spaces[k], false));
            }
        }
        addAlternating(elements, code(STOP).widths);
        return new EncodedBarcode(text, elements);
    }

    @Override
    public int requiresChecksum() {
        return OPTIONAL_CHECKSUM;
    }

    private static char checkDigit(String digits) {
        int sum = 0;
        boolean weightThree = true;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            sum += weightThree ? d * 3 : d;
            weightThree = !weightThree;
        }
        // The outer % 10 turns a sum ending in 0 into check digit 0 rather than 10; a sum of 14
        // gives 6.
        return (char) ('0' + (10 - sum % 10) % 10);
    }

    private CharacterCode code(char c) throws BarcodeException {
        for (CharacterCode code : getCodes()) {
            if (code.character == c) {
                return code;
            }
        }
        throw new BarcodeException("No pattern for character '" + c + "'.");
    }

    /**
     * Adds elements alternating bar and space, starting with a bar.
     */
    private static void addAlternating(List<BarcodeElement> elements, byte[] widths) {
        for (int i = 0; i < widths.length; i++) {
            elements.add(element(widths[i], i % 2 == 0));
        }
    }

    private static BarcodeElement element(byte width, boolean bar) {
        BarcodeElement element = new BarcodeElement();
        element.width = width;
        element.bar = bar;
        return element;
    }
}

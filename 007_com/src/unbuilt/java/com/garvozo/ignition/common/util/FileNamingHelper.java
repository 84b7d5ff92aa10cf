package com.garvozo.ignition.common.util;

import java.util.regex.Pattern;

/**
 *  Utility class for helping with generating proper file names.
 */
public class FileNamingHelper {

    /**
     * The constructor throws, so no instance can be created even by reflection.
     */
    private FileNamingHelper() {
        // Hide the ctor, the only methods are static helpers
        throw new IllegalStateException("Utility class");
    }

    // These characters are not allowed in file names.
    private static final int[] illegalChars = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 34, 42, 47, 58, 60, 62, 63, 92, 124};

    private static final Pattern illegalCharacterPattern;
    private static final Pattern multiplePeriodPattern;

    // Helper block to generate character class
    static{
        // Builds a character class of hex escapes, for example [\x00\x01...\x7c], from the code
        // list below.
        StringBuilder sb = new StringBuilder("[");
        for(int illegalChar : illegalChars){
            sb.append(String.format("\\x%02x", illegalChar));
        }
        sb.append("]");
        String regex = sb.toString();
        illegalCharacterPattern = Pattern.compile(regex);
        // Every run of two or more periods is removed entirely, not collapsed to one.
        multiplePeriodPattern = Pattern.compile("[\\.]{2,}");
    }


    /**
     * Takes a bad file name and strips the illegal characters and any runs of two or more periods to make the string a valid File name.
     *  If the resulting file name is an empty string, null is returned.
     *
     * @param badfileName A file name that may or may not be valid.
     * @return A file name with illegal characters and repeated periods stripped, or null if nothing remains.
     */
    public static String stripIllegalCharacters(String badfileName){
        return stripIllegalCharacters(badfileName, null);
    }


    /**
     * Takes a bad file name and strips the illegal characters and any runs of two or more periods to make the string a valid File name.
     *  If the resulting file name is an empty string, the fallback is returned.
     *
     * @param badFileName A file name that may or may not be valid.
     * @param fallback what is returned if the sanitized string is zero length
     * @return A file name with illegal characters and repeated periods stripped, or the fallback if nothing remains.
     */
    public static String stripIllegalCharacters(String badFileName, String fallback){
        // A null name throws NullPointerException here.
        String sanitizedName = illegalCharacterPattern.matcher(badFileName).replaceAll("");
        // Periods are stripped after the other characters, so a run of periods that only becomes
        // adjacent once a character between them is removed also goes.
        sanitizedName = multiplePeriodPattern.matcher(sanitizedName).replaceAll("");
        // Returns the fallback, which may be null, when nothing is left.
        return sanitizedName.length() > 0 ? sanitizedName : fallback;
    }


}

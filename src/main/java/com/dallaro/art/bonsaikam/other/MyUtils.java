/*
 * Turns an enum class's constants into their string names by stripping the brackets that
 * Arrays.toString adds and splitting on ", ".
 */
package com.dallaro.art.bonsaikam.other;

import java.util.Arrays;

public class MyUtils {
    public static final String TAG = "bonsaikam";

    public static String[] getEnumAsList(Class<? extends Enum<?>> e) {
        return Arrays.toString(e.getEnumConstants()).replaceAll("^.|.$", "").split(", ");
    }
}

package com.ibm.jsse2;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

/**
 * Debug output, switched on by the javax.net.debug system property: a list
 * of options separated by commas, colons or spaces, where "all" names every
 * option.
 */
public class Debug {

    private Debug() {
    }

    /**
     * Returns an instance when the property names the option, else null.
     */
    public static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    /**
     * Returns whether the property names the option.
     */
    public static boolean isOn(String option) {
        String value = System.getProperty("javax.net.debug");
        if (value == null) {
            return false;
        }
        List<String> options = Arrays.asList(value.toLowerCase(Locale.ENGLISH).split("[,: ]+"));
        return options.contains("all") || options.contains(option.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Prints the label and the bytes in hex.
     */
    public static void println(PrintStream out, String label, byte[] bytes) {
        out.println(label + (bytes == null ? " null" : " " + HexFormat.of().formatHex(bytes)));
    }
}

package com.dorbefen.tslocationmanager;

/**
 * Holds the library's hidden strings. Each call returns the text it is given.
 */
public class Application {
    /**
     * Returns its argument unchanged: the same reference, not a copy.
     */
    public static String q(String text) {
        return text;
    }

    /**
     * Returns its argument unchanged, like q.
     */
    public static String decode(String text) {
        return text;
    }
}

package com.alsanex.activate;

/** Small text helpers. */
public class Text {
    /** Wraps a LTR token (username, id, number) in left-to-right isolates so it stays
     *  LTR when shown inside Arabic (RTL) text. Numbers/Latin stay correct and in order. */
    public static String ltr(String s) {
        if (s == null) return "";
        // U+2066 = LEFT-TO-RIGHT ISOLATE, U+2069 = POP DIRECTIONAL ISOLATE
        return "\u2066" + s + "\u2069";
    }
}

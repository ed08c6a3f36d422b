/*
 * Stand-in for the obfuscated shared-element transition helper (com.b.a), which no registry
 * serves: b.a(ms) sets the transition's duration; the stand-in runs no animation.
 */
package com.b.a.b;

public class b {
    private static long duration = 300L;

    public static void a(long ms) {
        duration = ms;
    }
}

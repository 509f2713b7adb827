/*
 * Keeps one static luc context, null until a(luc) sets it; volatile so other threads see the
 * latest value.
 */
package EvneRel;

/**
 * The application context, when the host registered one.
 */
final class zfd {
    private static volatile luc current;

    private zfd() {
    }

    static luc a() {
        return current;
    }

    static void a(luc context) {
        current = context;
    }
}

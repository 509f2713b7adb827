/*
 * Checked exception that carries a string code next to its message and optional cause; the code is
 * fixed at construction.
 */
package EvneRel;

/**
 * The checked error of the short-named runtime, with a code.
 */
class ade extends Exception {
    final String code;

    ade(String code, String message) {
        super(message);
        this.code = code;
    }

    ade(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}

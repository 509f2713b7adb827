/*
 * Builds ade errors whose message is filled in from MessageFormat placeholders such as {0} and
 * {1}.
 */
package EvneRel;

import java.text.MessageFormat;

/**
 * Makes ade errors.
 */
final class cqe {
    private cqe() {
    }

    /** An error with the code and the message formatted from its arguments. */
    static ade a(String code, String message, Object[] args) {
        return new ade(code, MessageFormat.format(message, args));
    }
}

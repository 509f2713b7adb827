/*
 * Holds message texts and builds SchemaExceptions. get returns its input unchanged, so the format
 * given is the text used.
 */
package EvneRel;

import java.text.MessageFormat;

/**
 * The connector's message texts.
 */
final class Messages {
    private Messages() {
    }

    static String get(String message) {
        return message;
    }

    /** An error of the category with the message formatted from its arguments. */
    static SchemaException createException(String category, String format, Object[] args) {
        // MessageFormat puts the first argument in place of {0} and treats single quotes as
        // escapes.
        return new SchemaException(category, MessageFormat.format(get(format), args));
    }
}

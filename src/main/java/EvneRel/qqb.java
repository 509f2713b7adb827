/*
 * Holds the permissions a connection grants and refuses operations that need any other.
 */
package EvneRel;

import java.util.Arrays;
import java.util.List;

/**
 * A connection of the short-named runtime and the permissions it grants (such as "diskio").
 */
class qqb {
    private final List<String> granted;

    qqb(String... granted) {
        this.granted = Arrays.asList(granted);
    }

    /** Refuses the operation unless the connection grants the permission. */
    void b(String permission, String operation) throws ade {
        if (!granted.contains(permission)) {
            // Throws a 403 ade; e.g. operation "write" without "diskio" gives "write needs the
            // diskio permission.".
            throw cqe.a("403", "{0} needs the {1} permission.", new Object[] {operation, permission});
        }
    }
}

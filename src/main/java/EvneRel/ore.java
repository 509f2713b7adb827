/*
 * Wraps an IOException as an ade with code 500, keeping the exception as the cause.
 */
package EvneRel;

import java.io.IOException;

/**
 * An IOException as an ade.
 */
class ore extends ade {
    ore(IOException e) {
        super("500", e.getMessage(), e);
    }
}

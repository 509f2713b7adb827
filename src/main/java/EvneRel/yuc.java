/*
 * Creates zce records. Each call to a() returns a new record carrying only the configuration and
 * the pool size, so records share no attributes or rows. All of them share this factory's single
 * log.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.List;

/**
 * The factory of contexts: made once with the root path and the library path, it names itself by
 * them, keeps a log, and makes a new zce context for each call.
 */
class yuc {
    /** A log of lines with their level. */
    static class Log {
        final List<String> lines = new ArrayList<>();

        /**
         * Synchronized so that lines added from several threads are not lost.
         */
        synchronized void a(String level, String message) {
            lines.add(level + ": " + message);
        }
    }

    final String rootPath;
    final String libPath;
    private final Log log = new Log();

    yuc(String rootPath, String libPath) {
        this.rootPath = rootPath;
        this.libPath = libPath;
    }

    /** The factory's name. */
    String b() {
        return "contexts@" + rootPath;
    }

    Log c() {
        return log;
    }

    zce a(twc owner, Object parent, Object options, gde config, int poolSize) {
        return new zce(config, poolSize);
    }
}

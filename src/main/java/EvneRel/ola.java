/*
 * Callback for log lines, each given with a level and a message.
 */
package EvneRel;

/**
 * Listens to log lines.
 */
interface ola {
    void a(int level, String msg);
}

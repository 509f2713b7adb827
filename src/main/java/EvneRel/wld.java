package EvneRel;

/**
 * The transport handler of a session.
 */
class wld {
}

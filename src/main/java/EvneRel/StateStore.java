package EvneRel;

import java.util.Hashtable;

/**
 * State kept with a connection (its "statestore" attribute), by key.
 */
class StateStore extends Hashtable<String, Object> {
}

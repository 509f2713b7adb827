package EvneRel;

/**
 * Receives each NodeEvent that describes a change in a node tree.
 */
interface NodeListener {
    void onEvent(NodeEvent event);
}

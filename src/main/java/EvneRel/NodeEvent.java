/*
 * Immutable record of a tree change passed to NodeListener.onEvent: the object that raised it, a
 * kind text and the affected path.
 */
package EvneRel;

/**
 * What changed in a node tree: the kind of change and the path it touched.
 */
class NodeEvent {
    final Object source;
    final String kind;
    final String path;

    NodeEvent(Object source, String kind, String path) {
        this.source = source;
        this.kind = kind;
        this.path = path;
    }
}

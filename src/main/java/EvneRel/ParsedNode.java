/*
 * Mutable tree node whose name and value start as empty strings. child scans the children in order
 * and returns the first whose name matches exactly, or null.
 */
package EvneRel;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a node tree: a name, a value and child nodes.
 */
class ParsedNode {
    String name = "";
    String value = "";
    final List<ParsedNode> children = new ArrayList<>();

    ParsedNode child(String childName) {
        for (ParsedNode c : children) {
            if (c.name.equals(childName)) {
                return c;
            }
        }
        return null;
    }
}

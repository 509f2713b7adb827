/*
 * Keeps a mutable tree of ParsedNodes under a fixed root. The *Internal methods change it by
 * looking nodes up with find, editing the parent's child list, and then calling fire. fire wraps
 * the kind and path in a NodeEvent with the stored source and passes it to the subclass's
 * dispatchEvent. parse fills a caller-given node from raw text with a recursive reader that shares
 * one position. finishParse and setRawValueInternal set the root's value.
 */
package EvneRel;

import java.util.List;

/**
 * A tree of nodes under a root, addressed by '/' paths of node names ("/a/b"). Every change is
 * reported through dispatchEvent. The raw text form of a node is
 * {@code name[=value][{child;child...}]}, e.g. {@code cfg{host=h;ports{a=1;b=2}}}; names hold no
 * '=', '{', '}', ';' or '/'.
 */
abstract class BaseNode {
    private final Object source;
    private final ParsedNode root = new ParsedNode();
    /**
     * The last pattern given to removeOne, kept whether or not it matched.
     */
    private String matches;

    /**
     * @param source the source named in each event
     * @param rootName the name of the root node
     */
    BaseNode(Object source, Object rootName) {
        this.source = source;
        root.name = rootName == null ? "" : rootName.toString();
    }

    protected abstract void dispatchEvent(NodeEvent event);

    private void fire(String kind, String path) {
        dispatchEvent(new NodeEvent(source, kind, path));
    }

    /**
     * Hands back the root's own list, not a copy, so edits made through it fire no event.
     */
    protected List<ParsedNode> getChildren() {
        return root.children;
    }

    String getRawValue() {
        return root.value;
    }

    /** The node at a path, or null. */
    ParsedNode find(String path) {
        ParsedNode node = root;
        // Empty parts are skipped, so "/a/b", "a/b" and "a//b" reach the same node, and "" or "/"
        // gives the root. Once a step gives null, the remaining parts are passed over and null
        // comes back.
        for (String part : path.split("/")) {
            if (!part.isEmpty() && node != null) {
                node = node.child(part);
            }
        }
        return node;
    }

    private static String parentOf(String path) {
        // Cuts at the last '/': "/a/b" gives "/a", while "/a" and a path without '/' both give "",
        // the root.
        return path.substring(0, Math.max(0, path.lastIndexOf('/')));
    }

    private static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    protected void setRawValueInternal(String value) {
        root.value = value;
        fire("value", "/");
    }

    /** Reads raw text into target; throws StreamException on text it can't read. */
    protected void parse(String raw, ParsedNode target) {
        // A one-element array, so that the recursive readers all advance one shared position.
        int[] pos = {0};
        readNode(raw, pos, target);
        // Only one top-level node is read, so "cfg{h=1}x" fails here at position 8.
        if (pos[0] != raw.length()) {
            throw new StreamException(20, "Unexpected text at " + pos[0] + ".");
        }
    }

    private static void readNode(String raw, int[] pos, ParsedNode node) {
        node.name = readToken(raw, pos);
        if (node.name.isEmpty()) {
            throw new StreamException(20, "A node name is expected at " + pos[0] + ".");
        }
        // A value runs to the next = { } ; / or the end, so it can't hold those characters and may
        // be empty, as in "a=".
        if (pos[0] < raw.length() && raw.charAt(pos[0]) == '=') {
            pos[0]++;
            node.value = readToken(raw, pos);
        }
        if (pos[0] < raw.length() && raw.charAt(pos[0]) == '{') {
            // Each pass steps over the '{' or ';' before a child, so "a{}" and "a{b;}" both fail
            // for want of a child name.
            do {
                pos[0]++;
                ParsedNode child = new ParsedNode();
                readNode(raw, pos, child);
                node.children.add(child);
            } while (pos[0] < raw.length() && raw.charAt(pos[0]) == ';');
            // The readers never step over an unexpected character, so a stray '/' or '=' ends up
            // at this check or at parse's trailing-text check.
            if (pos[0] >= raw.length() || raw.charAt(pos[0]) != '}') {
                throw new StreamException(20, "'}' is expected at " + pos[0] + ".");
            }
            pos[0]++;
        }
    }

    private static String readToken(String raw, int[] pos) {
        int start = pos[0];
        // Stops at any of the five reserved characters, or at the end, without consuming it.
        while (pos[0] < raw.length() && "={};/".indexOf(raw.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        return raw.substring(start, pos[0]);
    }

    protected void finishParse(String rawValue) {
        root.value = rawValue;
        fire("parsed", "/");
    }

    /** Remembers the name pattern (a regular expression) and removes the first node it matches. */
    protected void removeOne(String pattern) {
        // matches is set before the search, so getMatches reflects this call even when nothing is
        // removed.
        matches = pattern;
        String path = firstMatch(root, "", pattern);
        if (path != null) {
            removeInternal(path);
        }
    }

    protected String getMatches() {
        return matches;
    }

    /** How many nodes of the tree have a name matching the pattern. */
    protected int countMatching(String pattern) {
        return count(root, pattern);
    }

    private static int count(ParsedNode node, String pattern) {
        int n = 0;
        for (ParsedNode c : node.children) {
            // The root's own name is never tested, and matches below a matching node still count:
            // children a, then a, then a nested under the root give 3.
            n += (c.name.matches(pattern) ? 1 : 0) + count(c, pattern);
        }
        return n;
    }

    private static String firstMatch(ParsedNode node, String path, String pattern) {
        for (ParsedNode c : node.children) {
            String p = path + "/" + c.name;
            // The search is depth-first in list order, and a matching child is returned before its
            // subtree or later siblings are searched. String.matches requires the whole name to
            // match.
            String found = c.name.matches(pattern) ? p : firstMatch(c, p, pattern);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Takes the node out of the tree and hands it back whole, children included. */
    protected ParsedNode detachInternal(String path) {
        // When the parent or the node is missing, null is returned and no event fires.
        ParsedNode parent = find(parentOf(path));
        ParsedNode node = find(path);
        if (parent == null || node == null) {
            return null;
        }
        parent.children.remove(node);
        fire("detach", path);
        return node;
    }

    /** Adds an empty node at newPath, right after the node at path when that is its sibling. */
    protected void addPathInternal(String path, String newPath) {
        ParsedNode parent = find(parentOf(newPath));
        if (parent == null) {
            throw new StreamException(21, "No node at " + parentOf(newPath) + ".");
        }
        ParsedNode node = new ParsedNode();
        node.name = nameOf(newPath);
        // indexOf gives -1 when path's node doesn't exist or isn't a child of this parent, and the
        // new node then goes last. For example, root children [a, b] with path /a and newPath /x
        // give [a, x, b].
        int at = parent.children.indexOf(find(path));
        parent.children.add(at < 0 ? parent.children.size() : at + 1, node);
        fire("add", newPath);
    }

    /** Deletes the node and everything under it. */
    protected void removeInternal(String path) {
        ParsedNode parent = find(parentOf(path));
        ParsedNode node = find(path);
        // The event fires only when the node was actually removed. Clearing its children is what
        // sets this apart from detachInternal, which hands the subtree back intact.
        if (parent != null && node != null && parent.children.remove(node)) {
            node.children.clear();
            fire("remove", path);
        }
    }

    /** Appends a new child named name to the node at path. */
    protected void appendInternal(String path, String name) {
        ParsedNode parent = find(path);
        if (parent == null) {
            throw new StreamException(21, "No node at " + path + ".");
        }
        ParsedNode node = new ParsedNode();
        node.name = name;
        parent.children.add(node);
        // The event path joins path and name with '/', so /cfg and port give /cfg/port.
        fire("append", path + "/" + name);
    }
}

/*
 * Tests small runtime pieces that need no service: log forwarding, a session holder, a file
 * listener's filtering, a listening node tree, column comparison and a driver description. Each
 * test builds its object directly. It checks the outcome through recorded side effects, such as
 * Sender.lines, the got list and the events list.
 */
package EvneRel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class RuntimePiecesTest {

    /**
     * Records each call as level:msg so the forwarding test can compare exact text.
     */
    static class Sender implements ola {
        final List<String> lines = new ArrayList<>();

        @Override
        public void a(int level, String msg) {
            lines.add(level + ":" + msg);
        }
    }

    @Test
    void logForwarderReachesOnlyListeners() {
        Sender s = new Sender();
        new LogForwarder(s, null).a(2, "hello");
        assertEquals(List.of("2:hello"), s.lines);
        // A target that is not an ola is accepted, and the message is dropped without an error.
        new LogForwarder(new Object(), null).a(2, "dropped");
    }

    @Test
    void sessionHolderKeepsHandler() {
        SessionHolder h = new SessionHolder();
        wld handler = new wld();
        h.setHandler(handler);
        assertSame(handler, h.getHandler());
        // Removing an empty or unknown key is expected not to throw.
        h.removeEntry("");
        h.removeEntry("k");
    }

    @Test
    void fileListenerReportsEntries() {
        List<String> got = new ArrayList<>();
        FileListener l = new FileListener((path, folder, size, modified, extra) ->
                got.add(path + "|" + folder + "|" + size + "|" + modified));
        // With this target, b.tmp is left out by the *.tmp pattern. /other/c is still reported, by
        // its full path, while entries under /root/ are reported by name.
        tra target = new tra("/root/;*.tmp");
        l.setTarget(target);
        assertTrue(l.a());
        l.a("r", "/root/docs/", "docs", 0, "/root/", 0L, 1, "folder", "");
        // 1000 milliseconds after the epoch is expected as 1970-01-01T00:00:01Z, a UTC timestamp.
        l.a("r", "/root/a.txt", "a.txt", 12, "/root/", 1000L, 2, "file", "12");
        l.a("r", "/root/b.tmp", "b.tmp", 3, "/root/", 0L, 3, "file", "3");
        l.a("r", "/other/c", "c", 4, "/other/", 0L, 4, "file", "4");
        // The short overload gives no type or time, and the test expects a folder of size 0 with
        // an empty time.
        l.a("r", "/root/plain", "plain", 9);
        assertEquals(List.of("docs|true|0|1970-01-01T00:00:00Z", "a.txt|false|12|1970-01-01T00:00:01Z",
                "/other/c|false|4|1970-01-01T00:00:00Z", "/root/plain|true|0|"), got);

        // With target.d set, the test expects no further entry to be reported; with target.k set,
        // it expects l.a() to return false.
        target.d = true;
        l.a("r", "/root/x", "x", 1, "/root/", 0L, 5, "file", "1");
        assertEquals(4, got.size());
        target.k = true;
        assertFalse(l.a());
    }

    @Test
    void listeningNodeOperations() {
        List<String> events = new ArrayList<>();
        ListeningNode n = new ListeningNode("src", "root", e -> events.add(e.kind + " " + e.path));
        // Braces nest children, and semicolons separate name=value pairs, so this gives /cfg/host
        // and /cfg/ports with a and b.
        n.replaceWithParsed("cfg{host=h;ports{a=1;b=2}}");
        assertEquals("h", n.find("/cfg/host").value);
        assertEquals("2", n.find("/cfg/ports/b").value);

        n.appendChild("/cfg/ports", "c");
        // addPathEntry places a2 right after a, while appendChild put c at the end, giving a, a2,
        // b, c.
        n.addPathEntry("/cfg/ports/a", "a2");
        assertEquals(Arrays.asList("a", "a2", "b", "c"), names(n.find("/cfg/ports")));
        n.removeNode("/cfg/ports/b");
        ParsedNode host = n.find("/cfg/host");
        // The node leaves the tree, but the reference held in host keeps its value.
        n.detachNode("/cfg/host");
        assertNull(n.find("/cfg/host"));
        assertEquals("h", host.value);
        // The pattern matches names: a and a2 go, c stays, and each removal raises its own event.
        n.removeAllMatching("a.*");
        assertEquals(List.of("c"), names(n.find("/cfg/ports")));
        n.setValue("v1");
        assertEquals("v1", n.getRawValue());

        // Events arrive in call order; both the first parse and setValue report the root path.
        assertEquals(List.of("parsed /", "append /cfg/ports/c", "add /cfg/ports/a2", "remove /cfg/ports/b",
                "detach /cfg/host", "remove /cfg/ports/a", "remove /cfg/ports/a2", "value /"), events);

        assertTrue(n.tryParse("x=1"));
        assertFalse(n.tryParse("x{y=1"));
        // A failed replaceWithParsed throws StreamException and keeps the previous tree, as the
        // find that follows shows.
        assertThrows(StreamException.class, () -> n.replaceWithParsed("{bad"));
        assertNotNull(n.find("/cfg/ports/c"));

        // A null listener is allowed; changes are then made without events.
        ListeningNode quiet = new ListeningNode("src", "root", null);
        quiet.setRawValue("nobody hears");
        assertEquals("nobody hears", quiet.getRawValue());
    }

    private static List<String> names(ParsedNode node) {
        List<String> out = new ArrayList<>();
        node.children.forEach(c -> out.add(c.name));
        return out;
    }

    @Test
    void columnComparatorSortsThroughSubclass() {
        // The subclass supplies both the comparison and the column name. The base ColumnComparator
        // is expected to treat any two columns as equal and to have an empty toArray.
        ColumnComparator byName = new ColumnComparator() {
            @Override
            public int compareColumns(hjb a, hjb b) {
                return columnName(a).compareTo(columnName(b));
            }

            @Override
            protected String columnName(hjb obj) {
                return obj.name;
            }
        };
        List<hjb> cols = new ArrayList<>(List.of(new hjb("b"), new hjb("c"), new hjb("a")));
        cols.sort(byName);
        assertEquals("a", cols.get(0).name);
        assertEquals("c", cols.get(2).name);
        assertEquals(0, new ColumnComparator().compare(cols.get(0), cols.get(2)));
        assertEquals(0, new ColumnComparator().toArray().length);
    }

    @Test
    void alloyDbDriverDescribesItself() {
        AlloyDbDriver d = new AlloyDbDriver();
        assertTrue(d.getDriverName().endsWith("AlloyDBDriver"));
        DriverInfo fresh = d.createDriver();
        assertNotSame(d, fresh);
        assertEquals(d.getDriverName(), fresh.getDriverName());
    }
}

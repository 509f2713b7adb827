/*
 * Checks two paths of the query layer: ids runs SQL through GroupFilterRewriter on the shared
 * service.connection and collects the id column of every row, while plan builds a
 * FilteredTableQuery reader on a fresh DataConnection and reads which parts of the statement it
 * reports as pushed down. The first test changes UserScoped on the shared connection, so it resets
 * it in a finally block before other tests use that connection.
 */
package EvneRel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class StatementTest extends ServiceTest {
    /**
     * Wraps the SQL and positional parameters in a SqlCommand, parses the command's text for the
     * context, then calls next() until the RowSet is exhausted; an id that is not a String fails
     * with ClassCastException.
     */
    private static List<String> ids(String sql, Object... params) throws Exception {
        SqlCommand command = new SqlCommand(sql, params);
        ExecutionContext context = new ExecutionContext(new QueryContext(SqlStatement.parse(command.getText())));
        RowSet rows = new GroupFilterRewriter(service.connection, command).execute(context, new ExecutionRequest(), 0);
        List<String> ids = new ArrayList<>();
        while (rows.next()) {
            ids.add((String) rows.getValue("id"));
        }
        return ids;
    }

    @Test
    void groupAndUserFiltersAreAddedAndRun() throws Exception {
        assertEquals(List.of("p1", "p2", "p3"), ids("SELECT * FROM Plans"));
        assertEquals(List.of("p2", "p3"), ids("SELECT * FROM Plans WHERE GroupId = 'g2'"));
        assertEquals(List.of("p3"), ids("SELECT id FROM Plans WHERE GroupId = ? AND title LIKE '%C'", "g2"));
        // An OR with an unrelated condition keeps all three plans, unlike the plain GroupId = 'g2'
        // filter above.
        assertEquals(List.of("p1", "p2", "p3"), ids("SELECT * FROM Plans WHERE GroupId = 'g1' OR title = 'x'"));
        assertEquals(List.of("m0"), ids("SELECT * FROM Messages"));
        // Messages gives only m0 until UserScoped is true; then m1 to m3 come back instead.
        service.connection.set("UserScoped", "true");
        try {
            assertEquals(List.of("m1", "m2", "m3"), ids("SELECT * FROM Messages"));
            assertEquals(List.of("m3"), ids("SELECT * FROM Messages WHERE UserId IN ('u2')"));
        } finally {
            service.connection.set("UserScoped", "false");
        }
    }

    /**
     * Settings are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException on the
     * last name.
     */
    private static QueryResult plan(String sql, String... settings) throws Exception {
        DataConnection c = new DataConnection();
        for (int i = 0; i < settings.length; i += 2) {
            c.set(settings[i], settings[i + 1]);
        }
        return new FilteredTableQuery().createReader(new QueryContext(SqlStatement.parse(sql), c));
    }

    @Test
    void pushdownPlans() throws Exception {
        QueryResult r = plan("SELECT * FROM Users WHERE displayName = 'Ann' AND (mail LIKE 'a%' OR id IN (1, 2)) ORDER BY mail");
        assertTrue(r.filterPushed && r.orderPushed && r.offsetPushed && r.pagingPushed);
        // LIKE 'a%' is expected as startswith and IN (1, 2) as an or of two eq tests.
        assertEquals("(displayName eq 'Ann' and (startswith(mail,'a') or (id eq 1 or id eq 2)))", r.options.get("filter"));
        assertEquals(PushdownLevel.Complete, r.level);
        // The expected filter displayName eq 'Ann' is 20 characters, over a MaxFilterLength of 10,
        // so it stays unpushed.
        assertFalse(plan("SELECT * FROM Users WHERE displayName = 'Ann'", "MaxFilterLength", "10").filterPushed);
        assertFalse(plan("SELECT * FROM Users WHERE mail LIKE 'a%'", "SupportsLike", "false").filterPushed);

        r = plan("SELECT COUNT(*) FROM Plans WHERE title = 'x'");
        assertFalse(r.filterPushed || r.countPushed);
        assertEquals(PushdownLevel.None, r.level);

        r = plan("SELECT * FROM Users LIMIT 5 OFFSET 5", "UseClientSidePaging", "true");
        assertFalse(r.offsetPushed || r.pagingPushed);
        assertEquals(PushdownLevel.None, r.level);

        r = plan("SELECT TOP 3 * FROM Users WHERE id = 1 ORDER BY id", "FeedURL", "http://127.0.0.1/feed");
        assertFalse(r.filterPushed || r.urlFilterPushed || r.orderPushed || r.topPushed || r.offsetPushed || r.pagingPushed);

        r = plan("SELECT * FROM Unknown WHERE a = 1 ORDER BY a", "Url", "http://127.0.0.1/x?$filter={filter}");
        assertTrue(r.urlFilterPushed);
        assertFalse(r.filterPushed || r.orderPushed || r.offsetPushed || r.pagingPushed);
        // Planning an Unknown-table query first on the same instance shows that a later Users
        // query still reaches Complete, so nothing from the earlier plan carries over.
        FilteredTableQuery reused = new FilteredTableQuery();
        reused.createReader(new QueryContext(SqlStatement.parse("SELECT * FROM Unknown WHERE a = 1"), new DataConnection()));
        r = reused.createReader(new QueryContext(SqlStatement.parse("SELECT * FROM Users WHERE id = 1"), new DataConnection()));
        assertEquals(PushdownLevel.Complete, r.level);

        String url = "http://127.0.0.1/x?$top={top}";
        // With a {top} placeholder in Url, COUNT(*) and COUNT(1) are pushed but COUNT(id) is not,
        // and SupportsCount false turns counting pushdown off.
        assertTrue(plan("SELECT COUNT(*) FROM Users", "Url", url).countPushed);
        assertTrue(plan("SELECT COUNT(1) FROM Users", "Url", url).countPushed);
        assertFalse(plan("SELECT COUNT(id) FROM Users", "Url", url).countPushed);
        assertFalse(plan("SELECT COUNT(*) FROM Users", "SupportsCount", "false").countPushed);
    }
}

/*
 * Drives PagedResultReader over the local service's listings and checks the pages it produces.
 * Each test builds a reader through reader(). It then starts the worker and drains getPageBuffer()
 * through pages(), and inspects the collected ids and the reader's error state. The class setup
 * adds 2500 messages for u3 and sets PageSize to 1000. Tests that change the shared connection
 * restore it in finally blocks, because every test in the class reads that connection.
 */
package EvneRel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PagedResultReaderTest extends ServiceTest {
    @BeforeAll
    static void start() throws Exception {
        // Builds a JSON array of 2500 messages, n0 to n2499, written with single quotes that
        // write() turns into double quotes. The count is more than two pages of 1000.
        StringBuilder many = new StringBuilder("[");
        for (int i = 0; i < 2500; i++) {
            many.append(i > 0 ? "," : "").append("{'id':'n").append(i).append("','subject':'s").append(i).append("'}");
        }
        service.write("users/u3/messages", many.append("]").toString());
        // Shared by every test here. selectStarReadsTheTablesColumns removes it and sets it again,
        // so later tests depend on that restore.
        service.connection.set("PageSize", "1000");
    }

    private static PagedResultReader reader(String sql) throws SchemaException {
        QueryContext query = new QueryContext(SqlStatement.parse(sql));
        // Each reader gets its own QueryContext, passed both to the ExecutionContext and to the
        // reader itself; the other arguments are fresh empty objects, null and 0.
        return new PagedResultReader(new DataProvider(), service.connection, new ColumnRecord(), new Hashtable<>(),
                new ExecutionContext(query), query, null, 0);
    }

    /** Every page the worker put in the buffer, as "id" values. */
    private static List<List<String>> pages(PagedResultReader r) throws Exception {
        r.startWorker();
        List<List<String>> pages = new ArrayList<>();
        // The loop ends only on a null page, so the worker must put null after its last page,
        // including when it fails, or take() would wait forever.
        for (RowBuffer page = r.getPageBuffer().take(); page != null; page = r.getPageBuffer().take()) {
            List<String> ids = new ArrayList<>();
            // row[0] is the first selected column, which is id in every query used here.
            page.rows.forEach(row -> ids.add(row[0]));
            pages.add(ids);
        }
        return pages;
    }

    @Test
    void followsNextLinksAndStoredTokens() throws Exception {
        StateStore store = new StateStore();
        // The stored token list adds u1's message listing to the reader's work, so its two ids
        // show up among u3's pages.
        store.put("tokenlist", new TokenList(service.stub.getBaseUrl() + "users/u1/messages"));
        service.connection.setAttribute("statestore", store);
        PagedResultReader r = reader("SELECT id, subject FROM Messages WHERE UserId = 'u3'");
        List<List<String>> pages;
        try {
            pages = pages(r);
        } finally {
            // Restored in finally so a failed drain cannot leave the token list on the shared
            // connection for later tests.
            service.connection.setAttribute("statestore", new StateStore());
        }
        assertNull(r.getWorkerError());
        // The 2502 ids are u3's 2500 plus m1 and m2 from the token's URL. The token's listing is
        // the third page and the fourth still ends with n2499, so the token's page falls between
        // u3's pages.
        assertEquals(4, pages.size());
        assertEquals(999, pages.get(0).size());
        assertEquals(List.of("m1", "m2"), pages.get(2));
        assertEquals("n2499", pages.get(3).get(pages.get(3).size() - 1));
        assertEquals(2502, pages.stream().mapToInt(List::size).sum());
    }

    @Test
    void selectStarReadsTheTablesColumns() throws Exception {
        assertEquals(List.of(List.of("m1", "m2")), pages(reader("SELECT * FROM Messages WHERE UserId = 'u1'")));
        // Without PageSize the buffer still takes every page.
        service.connection.getProperties().remove("pagesize");
        try {
            PagedResultReader r = reader("SELECT id FROM Messages WHERE UserId = 'u1'");
            assertEquals(List.of(List.of("m1", "m2")), pages(r));
            assertNull(r.getWorkerError());
        } finally {
            // Set again even on failure, since other tests expect PageSize 1000 on the shared
            // connection.
            service.connection.set("PageSize", "1000");
        }
    }

    @Test
    void walksTheFilesTree() throws Exception {
        PagedResultReader r = reader("SELECT id, name FROM Files");
        // The tree is walked one listing per page: the root's f1 and x1, then f1's child f2, then
        // f2's child x2.
        assertEquals(List.of(List.of("f1", "x1"), List.of("f2"), List.of("x2")), pages(r));
        assertNull(r.getWorkerError());
    }

    @Test
    void keepsWorkerErrors() throws Exception {
        // There is no message m9. By default the not-found error is kept in suppressedError, with
        // no pages and no worker error.
        PagedResultReader missing = reader("SELECT id FROM Messages WHERE UserId = 'u1' AND Id = 'm9'");
        assertTrue(pages(missing).isEmpty());
        assertNull(missing.getWorkerError());
        assertTrue(missing.suppressedError instanceof ResourceNotFoundException);

        // With ThrowsKeyNotFound set, the same not-found error becomes the worker error instead.
        service.connection.set("ThrowsKeyNotFound", "true");
        try {
            PagedResultReader thrown = reader("SELECT id FROM Messages WHERE UserId = 'u1' AND Id = 'm9'");
            pages(thrown);
            assertTrue(thrown.getWorkerError() instanceof ResourceNotFoundException);
        } finally {
            service.connection.set("ThrowsKeyNotFound", "false");
        }
    }
}

/*
 * Runs SQL through the service that ServiceTest sets up against a stub server. The tests check
 * which rows each entity returns and that each query fetches from the URL its rules build for the
 * given filters. The callback passed to rows gathers the URLs queued for later retrieval into
 * queued, so tests can check what would be fetched next. service.write sets the stub's JSON reply
 * for a path.
 */
package EvneRel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.junit.jupiter.api.Test;

class Office365QueryTest extends ServiceTest {
    final List<String> queued = new ArrayList<>();

    private List<String> column(String sql, String column) throws SchemaException {
        List<String> out = new ArrayList<>();
        // Every query passes queued::add, so the URLs queued by all queries in a test pile up in
        // the same list.
        for (MetadataRow row : service.rows(sql, queued::add)) {
            out.add(row.get(column));
        }
        return out;
    }

    @Test
    void rowsOfEachEntityFromTheUrlItsRulesBuild() throws Exception {
        assertEquals(List.of("Ann", "Bo"), column("SELECT * FROM Users", "displayName"));
        // Array fields read as whether they are non-empty, as the daysOfWeek case below shows with
        // its own data.
        assertEquals(List.of("true", "false"), column("SELECT * FROM Users", "businessPhones"));
        assertEquals(List.of("g1", "g2"), column("SELECT * FROM Groups", "id"));

        List<MetadataRow> messages = service.rows("SELECT * FROM Messages WHERE UserId = 'u1'", queued::add);
        // Nested objects are flattened into column names joined by underscores.
        assertEquals("a@x", messages.get(0).get("from_emailAddress_address"));
        // A UserId filter puts the user's id into each row as a column.
        assertEquals("u1", messages.get(1).get("UserId"));
        assertEquals("false", messages.get(0).get("IsEventMessage"));
        assertEquals("true", messages.get(1).get("IsEventMessage"));
        // Without the UserId filter, the query reads a different resource and returns other rows.
        assertEquals(List.of("m0"), column("SELECT * FROM Messages", "id"));

        assertEquals(List.of("p1"), column("SELECT * FROM Plans WHERE GroupId = 'g1'", "id"));
        assertEquals(List.of("Task one"), column("SELECT * FROM Tasks WHERE Id = 't1'", "title"));
        assertEquals(List.of("t1", "t2"), column("SELECT * FROM Tasks WHERE PlanId = 'p1'", "id"));
        // Tasks with no filter come from me/planner/tasks, so setting that reply changes the
        // result.
        service.write("me/planner/tasks", "[{'id':'t3','title':'Mine'}]");
        assertEquals(List.of("t3"), column("SELECT * FROM Tasks", "id"));
        assertEquals(List.of("v0"), column("SELECT * FROM CalendarView", "id"));
        assertEquals(List.of("v1"), column("SELECT * FROM CalendarView WHERE CalendarId = 'c1' AND UserId = 'u1'", "id"));

        service.write("users/u1/calendars/c2/view", "[{'id':'v2','recurrence':{'pattern':{'daysOfWeek':['monday','friday']}}},"
                + "{'id':'v3','recurrence':{'pattern':{'daysOfWeek':[]}}}]");
        assertEquals(List.of("true", "false"),
                column("SELECT * FROM CalendarView WHERE CalendarId = 'c2' AND UserId = 'u1'", "recurrence_pattern_daysOfWeek"));
    }

    @Test
    void requiredFiltersAndMissingResources() {
        // Start_DateTime is missing, and the message lists all three required columns, not just
        // the absent one.
        SchemaException e = assertThrows(SchemaException.class,
                () -> service.rows("SELECT * FROM EventOccurrences WHERE Events_Id = 'e1' AND End_DateTime <= '2026-02-01'", queued::add));
        assertEquals("Columns Events_Id, Start_DateTime and End_DateTime are required", e.getMessage());
        e = assertThrows(SchemaException.class, () -> service.rows("SELECT * FROM Conversations", queued::add));
        assertEquals("Column GroupId is required", e.getMessage());
        // A filter by Id that names no message raises ResourceNotFoundException.
        assertThrows(ResourceNotFoundException.class,
                () -> service.rows("SELECT * FROM Messages WHERE UserId = 'u1' AND Id = 'm9'", queued::add));
        assertEquals("401", assertThrows(SchemaException.class, () -> {
            // A new connection gets only the schema rows and the base URL, none of the service
            // connection's other settings; the stub answers it with 401, which is reported as the
            // exception's status code.
            DataConnection anonymous = new DataConnection();
            anonymous.setAttribute("schemarows", service.connection.getAttribute("schemarows"));
            anonymous.set("BaseURL", service.stub.getBaseUrl());
            Hashtable<String, Object> inputs = new Hashtable<>();
            inputs.put("statement", SqlStatement.parse("SELECT * FROM Groups").getSelect());
            new DataProvider().execute(anonymous, "Groups", inputs);
        }).getStatusCode());
    }

    @Test
    void eventOccurrencesOfAnEvent() throws Exception {
        service.write("me/events/e1/instances", "[{'id':'o1','subject':'Standup'}]");
        assertEquals(List.of("o1"), column("SELECT * FROM EventOccurrences WHERE Events_Id = 'e1'"
                + " AND Start_DateTime >= '2026-01-01' AND End_DateTime <= '2026-02-01'", "id"));
    }

    @Test
    void filesQueueTheirFoldersDownToTheDepth() throws Exception {
        // The root listing returns both the folder and the file, and queues the folder's children
        // URL for the next level.
        assertEquals(List.of("Docs", "a.txt"), column("SELECT * FROM Files", "name"));
        assertEquals(List.of(service.stub.getBaseUrl() + "drives/d1/items/f1/children"), queued);
        queued.clear();
        // Depth 0 stops any folder from being queued; the old depth is restored in finally even if
        // the query throws.
        service.connection.set("DirectoryRetrievalDepth", "0");
        try {
            column("SELECT * FROM Files", "name");
        } finally {
            service.connection.set("DirectoryRetrievalDepth", "5");
        }
        assertTrue(queued.isEmpty());
    }
}

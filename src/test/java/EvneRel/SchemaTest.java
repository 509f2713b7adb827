/*
 * Checks SchemaCatalog lookups and the column metadata that GraphEntitySchemaBuilder derives from
 * the service's $metadata document. build() runs the builder on a ColumnRecord holding the
 * connection and returns the rows it adds; columns() and column() filter those rows by TableName
 * and columnname. Tests change the result through the connection: the FetchAdditionalUserFields
 * operation name, a rewritten $metadata file restored in finally, and withTable(), which inserts
 * an extra table into the list.
 */
package EvneRel;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class SchemaTest extends ServiceTest {
    @Test
    void schemaCatalog() throws Exception {
        // Catalog names match in any case. getTable needs the .rsd file name, and a bare name, an
        // empty string or null gives null.
        assertEquals(SchemaCatalog.forName("office365").listTables().length, SchemaCatalog.getOffice365().listTables().length);
        SchemaCatalog c = SchemaCatalog.forName("OFFICE365");
        assertTrue(c.getTable("sys_tables.rsd").contains("sys_tables"));
        assertNull(c.getTable("sys_tables"));
        assertNull(c.getTable(""));
        assertNull(c.getTable(null));
        assertTrue(c.hasTable("GroupMembersInternal.RSD"));
        assertFalse(c.hasTable("nope.rsd"));
        assertTrue(Arrays.asList(c.listTables()).contains("DOWNLOADATTACHMENTS.RSB"));
        assertTrue(SchemaCatalog.isRegistered("Office365"));
        assertFalse(SchemaCatalog.isRegistered("other"));
        // An unregistered name still returns a catalog, one with no tables.
        assertEquals(0, SchemaCatalog.forName("other").listTables().length);
    }

    private static List<MetadataRow> build(DataConnection connection) throws SchemaException {
        ColumnRecord r = new ColumnRecord();
        r.put("connection", connection);
        new GraphEntitySchemaBuilder().buildSchema(r);
        return r.getRows();
    }

    private static List<String> columns(List<MetadataRow> rows, String table) {
        return rows.stream().filter(r -> table.equals(r.get("TableName"))).map(r -> r.get("columnname")).collect(Collectors.toList());
    }

    private static MetadataRow column(List<MetadataRow> rows, String table, String name) {
        return rows.stream().filter(r -> table.equals(r.get("TableName")) && name.equals(r.get("columnname"))).findFirst().get();
    }

    @Test
    void buildsEveryTableFromMetadata() throws Exception {
        List<MetadataRow> rows = build(service.connection);
        // Columns follow the metadata order, with nested fields flattened by underscores
        // (from_emailAddress_address), then the added UserId and IsEventMessage.
        assertEquals(List.of("id", "subject", "receivedDateTime", "ccRecipients", "from_emailAddress_address", "UserId",
                "IsEventMessage"), columns(rows, "Messages"));
        assertEquals("TIMESTAMP", column(rows, "Messages", "receivedDateTime").get("DataTypeName"));
        // A collection-valued property such as ccRecipients is marked as a collection and cannot
        // be filtered.
        assertEquals("true", column(rows, "Messages", "ccRecipients").get("other:iscollection"));
        assertEquals("false", column(rows, "Messages", "ccRecipients").get("other:supportsfilter"));
        // Plans keeps both id and Id, two names that differ only in case.
        assertEquals(List.of("id", "title", "GroupId", "Id"), columns(rows, "Plans"));
        assertTrue(columns(rows, "Events").containsAll(List.of("GroupId", "UserId")));
        assertTrue(columns(rows, "CalendarView").contains("CalendarId"));
        assertFalse(columns(rows, "CalendarView").contains("GroupId"));
        assertEquals(List.of("id", "displayName"), columns(rows, "Mailfolders"));
        assertEquals(List.of("id", "displayName", "mail", "businessPhones"), columns(rows, "Users"));
        // On Users, id cannot be used for ordering while displayName can, and displayName still
        // cannot be filtered.
        assertEquals("false", column(rows, "Users", "id").get("other:supportsorderby"));
        assertEquals("true", column(rows, "Users", "displayName").get("other:supportsorderby"));
        assertEquals("false", column(rows, "Users", "displayName").get("other:supportsfilter"));

        List<String> occurrences = columns(rows, "EventOccurrences");
        // Parent keys come first (GroupId, UserId and Events_id, marked as key), then the
        // occurrence's own properties, with the recurrence pattern flattened.
        assertEquals(List.of("GroupId", "UserId", "Events_id", "id", "subject", "isAllDay", "recurrence_pattern_daysOfWeek"),
                occurrences);
        assertEquals("true", column(rows, "EventOccurrences", "Events_id").get("iskey"));
        assertNull(column(rows, "EventOccurrences", "GroupId").get("other:supportsorderby"));

        // GroupMembers has only the two ids; MemberId may appear in WHERE, and GroupId carries
        // reflectvalue.
        assertEquals(List.of("GroupId", "MemberId"), columns(rows, "GroupMembers"));
        assertEquals("true", column(rows, "GroupMembers", "MemberId").get("other:isvalidinwhere"));
        assertEquals("true", column(rows, "GroupMembers", "GroupId").get("other:reflectvalue"));
    }

    @Test
    void userFieldsAndOccurrencesByMode() throws Exception {
        DataConnection additional = new DataConnection();
        additional.getProperties().putAll(service.connection.getProperties());
        // This operation name adds aboutMe to the Users columns.
        additional.set("operationname", "FetchAdditionalUserFields");
        assertEquals(List.of("id", "displayName", "mail", "businessPhones", "aboutMe"), columns(build(additional), "Users"));

        String metadata = Files.readString(dir.resolve("$metadata"));
        // Renaming the instances navigation property removes EventOccurrences entirely. The file
        // is written back in finally because later builds read it.
        Files.writeString(dir.resolve("$metadata"), metadata.replace("<NavigationProperty Name=\"instances\"", "<NavigationProperty Name=\"other\""));
        try {
            assertTrue(columns(build(service.connection), "EventOccurrences").isEmpty());
        } finally {
            Files.writeString(dir.resolve("$metadata"), metadata);
        }

        // A table with no entity type, placed after Tasks, makes the build fail with
        // ConnectorException.
        assertThrows(ConnectorException.class, () -> build(withTable("Tasks", "Broken", null)));
        // A table right after another of the same entity type gets its extra columns too.
        assertTrue(columns(build(withTable("Events", "MoreEvents", "event")), "MoreEvents").containsAll(List.of("UserId", "GroupId")));
    }

    /** The stand-in's connection with one more table, after the table named after. */
    private static DataConnection withTable(String after, String name, String entity) {
        DataConnection connection = new DataConnection() {
            @Override
            public EntityDescriptor[] getTables(String catalog, String schema, String table) {
                // Takes the normal table list and inserts the extra descriptor right after the
                // first table with the given name. If no table has that name, the list comes back
                // unchanged.
                List<EntityDescriptor> tables = new ArrayList<>(Arrays.asList(super.getTables(catalog, schema, table)));
                EntityDescriptor extra = new EntityDescriptor();
                extra.set("name", name);
                if (entity != null) {
                    extra.set("entity", entity);
                }
                for (int i = 0; i < tables.size(); i++) {
                    if (tables.get(i).getName().equals(after)) {
                        tables.add(i + 1, extra);
                        break;
                    }
                }
                return tables.toArray(new EntityDescriptor[0]);
            }
        };
        // Copies the fixture's properties so the new connection reaches the same service with the
        // same token.
        connection.getProperties().putAll(service.connection.getProperties());
        return connection;
    }
}

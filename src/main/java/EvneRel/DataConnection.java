/*
 * Adds the table list to the connection settings. readTableList parses a JSON array resource into
 * EntityDescriptors, one per object, with each member copied by name. getTables and getViews keep
 * the entries whose "type" matches. The catalog and the schema are the same constant.
 */
package EvneRel;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A connection to the service: its settings, and the tables and views of the table list
 * (tables.json beside this class).
 */
public class DataConnection extends ConnectionProperties {
    static final String CATALOG = "Office365";

    /** Every table and view of the table list. */
    static List<EntityDescriptor> readTableList() {
        // The resource is read again on every call, so getTables and getViews each parse it
        // afresh. A missing resource gives a null stream and then a NullPointerException.
        try (InputStream in = DataConnection.class.getResourceAsStream("tables.json")) {
            List<EntityDescriptor> list = new ArrayList<>();
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                EntityDescriptor d = new EntityDescriptor();
                for (Map.Entry<String, JsonElement> a : e.getAsJsonObject().entrySet()) {
                    // Every member is read with getAsString, so values are kept as text; numbers
                    // and booleans become their text form.
                    d.set(a.getKey(), a.getValue().getAsString());
                }
                list.add(d);
            }
            return list;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static EntityDescriptor[] ofType(String type) {
        List<EntityDescriptor> found = new ArrayList<>();
        for (EntityDescriptor d : readTableList()) {
            // Entries without a "type" never match, because equals is called on the wanted type.
            if (type.equals(d.get("type"))) {
                found.add(d);
            }
        }
        return found.toArray(new EntityDescriptor[0]);
    }

    public EntityDescriptor[] getTables(String catalog, String schema, String table) {
        return ofType("table");
    }

    public EntityDescriptor[] getViews(String catalog, String schema, String view) {
        return ofType("view");
    }

    public String getCatalog() {
        return CATALOG;
    }

    public String getSchema() {
        return CATALOG;
    }
}

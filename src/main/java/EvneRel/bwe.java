/*
 * Parses a JSON reply, walks to the node named by a slash path, and treats that node as a list of
 * objects. For each object it clears the record fields set for the previous one, flattens the
 * object into name/value pairs and sets them on the record. It then calls the handler, which must
 * be set with a(wve) before a(String, String) because it is called for every object.
 */
package EvneRel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.Map;

/**
 * Reads a JSON reply and calls its handler back once per object at a path: "/json" is the
 * reply itself, "/json/value" its "value" array. Each object's fields are set on the record
 * first (nested objects as a_b), in place of the last object's.
 */
class bwe {
    private final zce rec;
    private wve handler;

    bwe(zce rec) {
        this.rec = rec;
    }

    void a(wve handler) {
        this.handler = handler;
    }

    void a(String json, String path) throws ade {
        JsonElement at = JsonParser.parseString(json);
        // Strips the leading "/json" and follows each non-empty step as an object member; e.g.
        // "/json/value" steps into "value", while "/json" stays at the root.
        for (String step : path.substring("/json".length()).split("/")) {
            if (!step.isEmpty()) {
                at = at.getAsJsonObject().get(step);
            }
        }
        JsonArray items = new JsonArray();
        // A single object is wrapped in a one-element array, so both shapes go through the same
        // loop.
        if (at.isJsonArray()) {
            items = at.getAsJsonArray();
        } else {
            items.add(at);
        }
        MetadataRow fields = new MetadataRow();
        for (JsonElement item : items) {
            // Clears the fields written for the previous object so that fields this object lacks
            // don't carry over; on the first pass the set is empty.
            for (String name : fields.getValues().keySet()) {
                rec.d(name);
            }
            fields = new MetadataRow();
            RestQueryBase.flatten(item.getAsJsonObject(), "", fields);
            for (Map.Entry<String, String> f : fields.getValues().entrySet()) {
                rec.b(f.getKey(), f.getValue());
            }
            handler.a_(rec);
        }
    }
}

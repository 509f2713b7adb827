package EvneRel;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.util.Map;

/**
 * Reads a JSON reply and calls its handler back once per object at a path: "/json" is the
 * reply itself, "/json/value" its "value" array. Each object's fields are set on the record
 * first (nested objects as a_b).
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
        for (String step : path.substring("/json".length()).split("/")) {
            if (!step.isEmpty()) {
                at = at.getAsJsonObject().get(step);
            }
        }
        for (JsonElement item : at.isJsonArray() ? at.getAsJsonArray() : JsonParser.parseString("[" + at + "]").getAsJsonArray()) {
            set("", item);
            handler.a_(rec);
        }
    }

    private void set(String prefix, JsonElement e) {
        for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
            JsonElement v = f.getValue();
            if (v.isJsonObject()) {
                set(prefix + f.getKey() + "_", v);
            } else {
                rec.b(prefix + f.getKey(), v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        }
    }
}

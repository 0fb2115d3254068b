package json;

import org.json.JSONArray;
import org.json.JSONException;

/** android's org.json JSONArray with the names this app calls. */
public class JsonArray extends JSONArray {
    public JsonArray() {
    }

    public JsonArray(String json) throws JsonException {
        try {
            JSONArray source = new JSONArray(json);
            for (int i = 0; i < source.length(); i++) put(JsonObject.toJsonTree(source.get(i)));
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public JsonArray add(Object value) {
        put(value);
        return this;
    }

    public JsonObject optJsonObject(int index) {
        Object value = opt(index);
        return value instanceof JsonObject ? (JsonObject) value : null;
    }

    public JsonObject getObject(int index) throws JsonException {
        JsonObject object = optJsonObject(index);
        if (object == null) throw new JsonException("No object at " + index);
        return object;
    }

    public JsonObject objectAt(int index) {
        return optJsonObject(index);
    }
}

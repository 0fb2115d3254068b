package json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * android's org.json JSONObject with the names this app calls. Parsed objects and arrays are
 * JsonObject and JsonArray at every level.
 */
public class JsonObject extends JSONObject {
    public JsonObject() {
    }

    public JsonObject(String json) throws JsonException {
        try {
            copy(new JSONObject(json));
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    private void copy(JSONObject source) throws JSONException {
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            super.put(key, toJsonTree(source.get(key)));
        }
    }

    static Object toJsonTree(Object value) throws JSONException {
        if (value instanceof JSONObject && !(value instanceof JsonObject)) {
            JsonObject object = new JsonObject();
            object.copy((JSONObject) value);
            return object;
        }
        if (value instanceof JSONArray && !(value instanceof JsonArray)) {
            JsonArray array = new JsonArray();
            for (int i = 0; i < ((JSONArray) value).length(); i++) array.put(toJsonTree(((JSONArray) value).get(i)));
            return array;
        }
        return value;
    }

    /** Only a null name or a non-finite number fails, as an IllegalArgumentException. */
    @Override
    public JsonObject put(String name, Object value) {
        try {
            super.put(name, value);
            return this;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public JsonObject putBoolean(String name, boolean value) {
        return put(name, (Object) value);
    }

    public JsonObject putInt(String name, int value) {
        return put(name, (Object) value);
    }

    public JsonObject putValue(String name, Object value) throws JsonException {
        try {
            super.put(name, value);
            return this;
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    @Override
    public boolean getBoolean(String name) throws JsonException {
        try {
            return super.getBoolean(name);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    @Override
    public String getString(String name) throws JsonException {
        try {
            return super.getString(name);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    public JsonObject optObject(String name) {
        return optJsonObject(name);
    }

    public JsonObject optJsonObject(String name) {
        Object value = opt(name);
        return value instanceof JsonObject ? (JsonObject) value : null;
    }

    public JsonArray optArray(String name) {
        Object value = opt(name);
        return value instanceof JsonArray ? (JsonArray) value : null;
    }
}

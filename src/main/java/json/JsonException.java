package json;

import org.json.JSONException;

/** A JSON text that doesn't parse, or a value that is missing or of another type. */
public class JsonException extends JSONException {
    public JsonException(String message) {
        super(message);
    }
}

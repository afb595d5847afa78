package app.battery;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A type safe wrapper for JSON response format. Provides structured way to create JSON responses
 * with success, data, and message fields.
 */
public final class JsonResult {
  public final boolean success;
  public final Object data;
  public final String message;

  public JsonResult(boolean success, Object data, String message) {
    this.success = success;
    this.data = data;
    this.message = message;
  }

  public static JsonResult success(Object data, String message) {
    return new JsonResult(true, data, message);
  }

  public static JsonResult failure(String message) {
    return new JsonResult(false, null, message);
  }

  @Override
  public String toString() {
    try {
      JSONObject json = new JSONObject();
      json.put("success", success);
      // put with a null value removes the key. A failure result therefore serializes with no data
      // field, unlike the fallback string below.
      json.put("data", data);
      json.put("message", message);
      return json.toString();
    } catch (JSONException unused) {
      // put throws only for a non-finite number such as Double.NaN in data. This fixed text then
      // replaces the whole result.
      return "{\"success\":false,\"data\":null,\"message\":\"JSON解析失败\"}";
    }
  }
}

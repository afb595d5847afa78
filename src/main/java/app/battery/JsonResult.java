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

  public JsonResult(boolean success, Object obj, String str) {
    this.success = success;
    data = obj;
    message = str;
  }

  public static JsonResult success(Object obj, String str) {
    return new JsonResult(true, obj, str);
  }

  public static JsonResult failure(String str) {
    return new JsonResult(false, null, str);
  }

  @Override
  public String toString() {
    try {
      JSONObject jSONObject = new JSONObject();
      jSONObject.put("success", success);
      // put with a null value removes the key. A failure result therefore serializes with no data
      // field, unlike the fallback string below.
      jSONObject.put("data", data);
      jSONObject.put("message", message);
      return jSONObject.toString();
    } catch (JSONException unused) {
      // put throws only for a non-finite number such as Double.NaN in data. This fixed text then
      // replaces the whole result.
      return "{\"success\":false,\"data\":null,\"message\":\"JSON解析失败\"}";
    }
  }
}

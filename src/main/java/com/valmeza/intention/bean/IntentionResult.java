/*
 * Holds a result code, a message and an optional payload, and serializes them into a JSON object
 * with the keys code, msg and data. Before it is stored, the payload is converted: a Size becomes
 * a width/height object, a Collection becomes an array, null becomes JSON null, and any other
 * value is put as it is.
 */
package com.valmeza.intention.bean;

import android.util.Size;

import com.valmeza.intention.constants.EsLivingDetectErrorCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class IntentionResult {
    public EsLivingDetectErrorCode code;
    private final String msg;
    private final Object data;

    public IntentionResult(EsLivingDetectErrorCode code, String msg) {
        this(code, msg, null);
    }

    public IntentionResult(EsLivingDetectErrorCode code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public String getMsg() {
        return msg;
    }

    public String toJSONString() {
        try {
            JSONObject json = new JSONObject();
            // The enum's numeric value is written, not its name, so ELD_PERMISSION appears as 2; a
            // null code makes this throw a NullPointerException.
            json.put("code", code.getCode());
            json.put("msg", msg);
            json.put("data", toJSONValue(data));
            return json.toString();
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so callers of toJSONString need no try block.
            throw new IllegalStateException(e);
        }
    }

    private static Object toJSONValue(Object data) throws JSONException {
        if (data instanceof Size) {
            Size size = (Size) data;
            return new JSONObject().put("width", size.getWidth()).put("height", size.getHeight());
        }
        if (data instanceof Collection) {
            return new JSONArray((Collection) data);
        }
        return data == null ? JSONObject.NULL : data;
    }
}

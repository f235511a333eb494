package com.melrarex.parsers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Turns values handed over by a script into plain Java: objects become JSONObject, arrays
 * JSONArray, wrapped Java objects their object, strings String and whole numbers long, so that
 * toString() of an object or array is its JSON. Needs no Rhino Context.
 */
public class ScriptValueConverter {

	public static Object unwrapValue(Object value) {
		if (value == null || value instanceof Undefined)
			return null;
		if (value instanceof Wrapper)
			return unwrapValue(((Wrapper) value).unwrap());
		if (value instanceof CharSequence)
			return value.toString();
		if (value instanceof Double) {
			double d = (Double) value;
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return (long) d;
			return d;
		}
		try {
			if (value instanceof NativeArray) {
				NativeArray array = (NativeArray) value;
				JSONArray json = new JSONArray();
				for (int i = 0; i < (int) array.getLength(); i++)
					json.put(jsonValue(unwrapValue(array.get(i, array))));
				return json;
			}
			if (value instanceof NativeObject) {
				NativeObject object = (NativeObject) value;
				JSONObject json = new JSONObject();
				for (Object id : object.getIds()) {
					Object v = id instanceof Integer ? object.get((Integer) id, object) : object.get(id.toString(), object);
					if (v == Scriptable.NOT_FOUND)
						continue;
					json.put(id.toString(), jsonValue(unwrapValue(v)));
				}
				return json;
			}
		} catch (JSONException e) {
			return null;
		}
		return value;
	}

	private static Object jsonValue(Object v) {
		return v == null ? JSONObject.NULL : v;
	}
}

package com.galvanix.openitemsdk.helpers;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class JSONHelper {

    private static final String REALM_GETTER = "realmGet$";

    /**
     * The value as text, or "" when the key is missing or null.
     */
    public static String getString(JSONObject json, String key) {
        if (json == null || key == null || !json.has(key) || json.isNull(key))
            return "";
        return json.optString(key, "");
    }

    /**
     * The value as a UUID, or null when the key is missing, null or not a UUID.
     */
    public static UUID getUUID(JSONObject json, String key) {
        String value = getString(json, key);
        if (StringHelper.isNullOrEmpty(value))
            return null;
        try {
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The object's values by name, as text: each realmGet$Name() accessor gives "Name", or, for an
     * object without such accessors, each public field. Null values are left out; dates are in
     * the case format.
     */
    public static Map<String, String> toStringMap(Object object) {
        Map<String, String> map = new LinkedHashMap<>();
        if (object == null)
            return map;
        for (Method method : object.getClass().getMethods()) {
            if (!method.getName().startsWith(REALM_GETTER) || method.getParameterTypes().length != 0
                    || Modifier.isStatic(method.getModifiers()))
                continue;
            try {
                putValue(map, method.getName().substring(REALM_GETTER.length()), method.invoke(object));
            } catch (Exception e) {
                Logger.w("JSONHelper", "toStringMap: " + method.getName(), e);
            }
        }
        if (map.isEmpty()) {
            for (Field field : object.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                try {
                    putValue(map, field.getName(), field.get(object));
                } catch (Exception e) {
                    Logger.w("JSONHelper", "toStringMap: " + field.getName(), e);
                }
            }
        }
        return map;
    }

    private static void putValue(Map<String, String> map, String key, Object value) {
        if (value == null)
            return;
        if (value instanceof Date)
            map.put(key, DateHelper.getCaseFormattedDate((Date) value));
        else if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof UUID || value instanceof Character || value instanceof Enum)
            map.put(key, String.valueOf(value));
    }
}

package com.galvanix.openitemsdk.helpers.scanners;

import android.content.res.Resources;

import java.lang.reflect.Field;

public class ScanHelper {

    /**
     * Sets a field, public or not, declared on the object's class or a superclass.
     */
    public static void setInstanceValue(Object instance, String fieldName, Object value) throws NoSuchFieldException, IllegalAccessException {
        Class<?> type = instance.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(instance, value);
                return;
            } catch (NoSuchFieldException ex) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    /**
     * A screen whose shorter side is at least 600dp.
     */
    public static boolean isTablet() {
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }
}

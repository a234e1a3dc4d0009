/*
 * Gson and org.json helpers: a shared Gson whose Date fields go through DateDeserializer, which
 * tries the DATE_FORMATS patterns in order, a JSON syntax check, and getters that read a key from
 * a JSONObject and fall back to a fixed default instead of throwing.
 */
package de.zalrera.kartenwerft.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class JSonHelper {

    public static final Gson GSON;
    /**
     * Order matters because parse accepts a matching prefix: "Nov 27, 2008" fails the first
     * pattern and matches the second, while a full timestamp is taken by the first and never
     * reaches the date-only one.
     */
    private static final String[] DATE_FORMATS = new String[]{
            "MMM dd, yyyy HH:mm:ss",

            // "Nov 27, 2008"
            "MMM dd, yyyy",

            // "2010-05-18T19:23:16Z"
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
    };

    static {
        GSON = new GsonBuilder().
                registerTypeAdapter(Date.class, new DateDeserializer()).
                create();
    }

    private JSonHelper() {
        // Only use as a static helper, never instantiate
    }

    /**
     * Null or empty text is rejected before parsing; only JsonSyntaxException becomes false, other
     * Gson exceptions propagate.
     */
    public static boolean isJSONValid(String test) {
        try {
            if (test == null || test.length() == 0) return false;
            GSON.fromJson(test, Object.class);
            return true;
        } catch (JsonSyntaxException ex) {
            return false;
        }
    }

    /**
     * Each getter returns the value only when the key exists and org.json can convert it; a
     * missing key, or a failed conversion whose stack trace is printed, gives the default, here
     * the empty string.
     */
    public static String getJasonString(JSONObject jObject, String objectKey) {
        if (jObject.has(objectKey)) {
            try {
                return jObject.getString(objectKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static int getJasonInt(JSONObject jObject, String objectKey) {
        if (jObject.has(objectKey)) {
            try {
                return jObject.getInt(objectKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns -1 instead of 0 for a missing or unconvertible key, so a stored 0 stays
     * distinguishable.
     */
    public static int getJasonIntDefaultMinus1(JSONObject jObject, String objectKey) {
        if (jObject.has(objectKey)) {
            try {
                return jObject.getInt(objectKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    public static long getJasonLong(JSONObject jObject, String objectKey) {
        if (jObject.has(objectKey)) {
            try {
                return jObject.getLong(objectKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static double getJasonDouble(JSONObject jObject, String objectKey) {
        if (jObject.has(objectKey)) {
            try {
                return jObject.getDouble(objectKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Custom date deserializer class. if you have multiple formats of date,
     * define them here and add a new format to DATE_FORMATS variable
     */
    private static class DateDeserializer implements JsonDeserializer<Date> {

        @Override
        public Date deserialize(final JsonElement element, final Type arg1, final JsonDeserializationContext arg2)
                throws JsonParseException {
            for (String format : DATE_FORMATS) {
                try {
                    // A new formatter per attempt shares no SimpleDateFormat state between callers
                    // of GSON; Locale.US lets month names such as "Nov" parse on any device
                    // locale.
                    final SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
                    // Only the last pattern contains Z, as a quoted literal, so such timestamps
                    // are read as UTC; the others use the default time zone.
                    if (format.contains("Z")) {
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }
                    return dateFormat.parse(element.getAsString());
                } catch (ParseException ignore) {
                }
            }
            throw new JsonParseException("Unparseable date: \"" + element.getAsString()
                    + "\". Supported formats: " + Arrays.toString(DATE_FORMATS));
        }
    }
}

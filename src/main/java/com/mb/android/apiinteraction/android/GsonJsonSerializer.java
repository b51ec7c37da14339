/*
 * Converts objects to JSON and back with Gson, where UtcDateAdapter handles every Date in both
 * directions. Each date is written and read as text in one fixed UTC format with milliseconds.
 */
package com.mb.android.apiinteraction.android;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.mb.android.model.serialization.IJsonSerializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GsonJsonSerializer implements IJsonSerializer {

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new UtcDateAdapter())
            .create();

    @Override
    public <T> T DeserializeFromString(String text, Class<T> type) {
        return gson.fromJson(text, type);
    }

    @Override
    public String SerializeToString(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * Dates travel as UTC, as the page's toISOString and the server write them.
     */
    private static final class UtcDateAdapter extends TypeAdapter<Date> {

        /**
         * A new formatter is made on each call, because a SimpleDateFormat holds state and must
         * not be shared between threads.
         */
        private static SimpleDateFormat format() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            // Example: the Date at epoch 0 is written as 1970-01-01T00:00:00.000Z, whatever the
            // device's time zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(format().format(value));
            }
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            // A JSON null is consumed so the reader moves past it, and it becomes a null Date.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String text = in.nextString();
            try {
                return format().parse(text);
            } catch (ParseException ex) {
                // Text that does not match this format fails the whole read with an IOException
                // that names the text.
                throw new IOException("Not a date: " + text, ex);
            }
        }
    }
}

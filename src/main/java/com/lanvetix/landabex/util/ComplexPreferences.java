/*
 * Saves any object under a string key as JSON text in a named SharedPreferences file, and reads it
 * back as a given class. Writes go through one editor that each instance keeps: putObject only
 * stages a change, and nothing reaches the file until commit is called. The shared Gson instance
 * adds two rules. Values whose declared type is an abstract class in the model package are wrapped
 * with their concrete class name, so they come back as that subclass. Dates are written as a
 * single number.
 */
package com.lanvetix.landabex.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * Stores objects as JSON (Gson) in the SharedPreferences file of the given name. Changes are
 * written by commit().
 */
public class ComplexPreferences {

    private static final String MODEL_PACKAGE = "com.lanvetix.landabex.model.";

    /**
     * Built once and shared by every instance. Custom factories are consulted before Gson's
     * reflective ones, so the abstract-model wrapping takes precedence for the classes it accepts.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapterFactory(new AbstractModelTypeAdapterFactory())
            .registerTypeAdapter(Date.class, new DateTypeAdapter())
            .create();

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private ComplexPreferences(Context context, String namePreferences, int mode) {
        preferences = context.getSharedPreferences(namePreferences, mode);
        // One editor per instance, so several putObject calls are written together by a single
        // commit.
        editor = preferences.edit();
    }

    public static ComplexPreferences getComplexPreferences(Context context, String namePreferences, int mode) {
        // Each call makes a fresh instance with its own editor. Changes staged in one instance are
        // not visible through another until they are committed.
        return new ComplexPreferences(context, namePreferences, mode);
    }

    /**
     * A null object removes the key.
     */
    public void putObject(String key, Object object) {
        if (object == null) {
            editor.remove(key);
        } else {
            // The JSON is built from the runtime class of the object. Fields whose declared type
            // is an abstract model class get the type/value wrapper from the factory below.
            editor.putString(key, GSON.toJson(object));
        }
    }

    public boolean commit() {
        return editor.commit();
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public <T> T getObject(String key, Class<T> classOfT) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        // If the stored text is not valid JSON for classOfT, Gson throws rather than returning
        // null.
        return GSON.fromJson(json, classOfT);
    }

    /**
     * Values declared by an abstract model class (the tab and popover menu items, the feature
     * configurations) are written as {"type": concrete class name, "value": ...}, so each one
     * comes back as its own class.
     */
    private static class AbstractModelTypeAdapterFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> typeToken) {
            final Class<? super T> baseClass = typeToken.getRawType();
            // Returning null makes Gson fall through to its other factories. Concrete classes,
            // interfaces and anything outside the model package therefore keep the normal
            // reflective mapping.
            if (!Modifier.isAbstract(baseClass.getModifiers()) || baseClass.isInterface()
                    || !baseClass.getName().startsWith(MODEL_PACKAGE)) {
                return null;
            }
            return new TypeAdapter<T>() {
                @Override
                @SuppressWarnings("unchecked")
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    // The adapter is looked up for the concrete runtime class. That class is not
                    // abstract, so this factory declines it, and the value is written with its
                    // plain fields instead of being wrapped again.
                    TypeAdapter<Object> valueAdapter = (TypeAdapter<Object>) gson.getAdapter(value.getClass());
                    out.beginObject();
                    out.name("type").value(value.getClass().getName());
                    out.name("value");
                    valueAdapter.write(out, value);
                    out.endObject();
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // The whole object is read as a tree first, because the class must be known
                    // before "value" can be parsed, whatever order the two names were written in.
                    JsonObject jsonObject = gson.getAdapter(JsonElement.class).read(in).getAsJsonObject();
                    // If "type" is missing, get returns null and this line throws a
                    // NullPointerException.
                    String typeName = jsonObject.get("type").getAsString();
                    Class<?> valueClass;
                    try {
                        // Passing false loads the class without running its static initialisers.
                        // The base class's loader is used so the model classes can be found.
                        valueClass = Class.forName(typeName, false, baseClass.getClassLoader());
                    } catch (ClassNotFoundException e) {
                        throw new IOException("Unknown type " + typeName, e);
                    }
                    // This rejects a stored name that resolves to a real class outside the
                    // declared hierarchy, instead of building an object the caller's cast would
                    // then reject.
                    if (!baseClass.isAssignableFrom(valueClass)) {
                        throw new IOException(typeName + " is not a " + baseClass.getName());
                    }
                    return (T) gson.getAdapter(valueClass).fromJsonTree(jsonObject.get("value"));
                }
            };
        }
    }

    /**
     * Dates are kept as milliseconds, so they come back exactly.
     */
    private static class DateTypeAdapter extends TypeAdapter<Date> {

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.getTime());
            }
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // The number read back is the one written by getTime, so the Date carries the same
            // millisecond value it had when it was written.
            return new Date(in.nextLong());
        }
    }
}

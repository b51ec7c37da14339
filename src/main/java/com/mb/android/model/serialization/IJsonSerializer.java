/*
 * Converts JSON text to objects of a given class and back.
 */
package com.mb.android.model.serialization;

public interface IJsonSerializer {

    <T> T DeserializeFromString(String text, Class<T> type);

    String SerializeToString(Object obj);
}

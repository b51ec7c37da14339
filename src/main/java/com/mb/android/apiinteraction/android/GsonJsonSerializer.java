package com.mb.android.apiinteraction.android;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mb.android.model.serialization.IJsonSerializer;

public class GsonJsonSerializer implements IJsonSerializer {

    private final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .create();

    @Override
    public <T> T DeserializeFromString(String text, Class<T> type) {
        return gson.fromJson(text, type);
    }

    @Override
    public String SerializeToString(Object obj) {
        return gson.toJson(obj);
    }
}

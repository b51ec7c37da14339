/*
 * Adapts a string Response into a typed one: the JSON body is deserialized to the given class and
 * passed to the inner Response. Both deserialization failures and transport errors go to the inner
 * onError. Subclasses can override onSerializedResponse to change the result before delivery.
 */
package com.mb.android.apiinteraction;

import com.mb.android.model.serialization.IJsonSerializer;

public class SerializedResponse<T> extends Response<String> {

    private final Response<T> innerResponse;
    private final IJsonSerializer jsonSerializer;
    private final Class type;

    public SerializedResponse(Response<T> innerResponse, IJsonSerializer jsonSerializer, Class serializationType) {
        this.innerResponse = innerResponse;
        this.jsonSerializer = jsonSerializer;
        type = serializationType;
    }

    @Override
    public void onResponse(String response) {

        try {
            Object result = jsonSerializer.DeserializeFromString(response, type);
            // The cast is unchecked because of erasure, so a type that does not match T fails only
            // where the result is used.
            onSerializedResponse((T) result);
        } catch (Exception ex) {
            innerResponse.onError(ex);
        }
    }

    @Override
    public void onError(Exception exception) {
        innerResponse.onError(exception);
    }

    protected void onSerializedResponse(T result) {
        innerResponse.onResponse(result);
    }
}

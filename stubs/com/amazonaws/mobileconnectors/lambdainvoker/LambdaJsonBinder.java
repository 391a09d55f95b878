// Stand-in for the AWS Lambda invoker's LambdaJsonBinder: JSON (Gson, UTF-8) both ways.
package com.amazonaws.mobileconnectors.lambdainvoker;

import com.google.gson.Gson;
import java.nio.charset.StandardCharsets;

public class LambdaJsonBinder implements LambdaDataBinder {
    private final Gson mGson = new Gson();

    @Override
    public <T> T deserialize(byte[] content, Class<T> clazz) {
        return content == null ? null : mGson.fromJson(new String(content, StandardCharsets.UTF_8), clazz);
    }

    @Override
    public byte[] serialize(Object object) {
        return mGson.toJson(object).getBytes(StandardCharsets.UTF_8);
    }
}

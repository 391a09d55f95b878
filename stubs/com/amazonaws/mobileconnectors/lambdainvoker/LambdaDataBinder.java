// Stand-in for the AWS Lambda invoker's LambdaDataBinder: turns the call's argument into the request
// bytes and the answer's bytes into the method's return type.
package com.amazonaws.mobileconnectors.lambdainvoker;

public interface LambdaDataBinder {
    <T> T deserialize(byte[] content, Class<T> clazz);
    byte[] serialize(Object object);
}

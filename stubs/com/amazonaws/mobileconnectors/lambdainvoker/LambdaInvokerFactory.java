// Stand-in for the AWS Lambda invoker's LambdaInvokerFactory and its builder: build(Class, binder)
// makes the interface the code declares; a call serialises its argument with the binder and hands
// it, with the caller's identity from the credentials provider, to the local backend (LocalBackend)
// on the calling thread; the backend's JSON answer goes back through the binder.
package com.amazonaws.mobileconnectors.lambdainvoker;

import android.content.Context;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;
import java.lang.reflect.Proxy;

public class LambdaInvokerFactory {
    public static class Builder {
        private Context mContext;
        private AWSCredentialsProvider mProvider;

        public Builder context(Context context) { mContext = context; return this; }

        /**
         * The region is ignored, because every call goes to LocalBackend and never reaches AWS
         * Lambda.
         */
        public Builder region(Regions region) { return this; }

        public Builder credentialsProvider(AWSCredentialsProvider provider) { mProvider = provider; return this; }

        public LambdaInvokerFactory build() { return new LambdaInvokerFactory(mContext, mProvider); }
    }

    private final Context mContext;
    private final AWSCredentialsProvider mProvider;

    private LambdaInvokerFactory(Context context, AWSCredentialsProvider provider) {
        mContext = context.getApplicationContext();
        mProvider = provider;
    }

    public static Builder builder() { return new Builder(); }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> interfaceClass, LambdaDataBinder binder) {
        return (T) Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[]{interfaceClass}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
            if (method.getAnnotation(LambdaFunction.class) == null) throw new UnsupportedOperationException(method.getName());
            byte[] request = binder.serialize(args == null || args.length == 0 ? null : args[0]);
            return binder.deserialize(LocalBackend.invoke(mContext, request, mProvider.getIdentityId()), method.getReturnType());
        });
    }
}

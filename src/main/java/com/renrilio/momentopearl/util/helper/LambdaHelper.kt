/*
 * Calls one remote function through a cached proxy and turns its JSON reply into a typed
 * ResponseEnvelope. The proxy is built on first use and kept in mCalls. Its binder returns the raw
 * reply text, so Gson can parse it later using a runtime Type that the reified wrappers build.
 * Every call runs on Dispatchers.IO, and reset discards the proxy so the next call rebuilds it
 * with the current credentials.
 */
package com.renrilio.momentopearl.util.helper

import com.amazonaws.mobile.auth.core.IdentityManager
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaJsonBinder
import com.amazonaws.regions.Regions
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.data.model.raw.ResponseEnvelope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

object LambdaHelper {

    /**
     * The invoker factory generates the implementation; main sends the params map and returns
     * whatever mBinder.deserialize produces.
     */
    interface LambdaCalls {
        @LambdaFunction(functionName = "arn:aws:lambda:us-east-1:123456789012:function:renrilio_new:android")
        fun main(params: Map<String, String>): String?
    }

    private const val TAG = "LambdaHelper"

    private var mCalls: LambdaCalls? = null
    internal val sGson = Gson()
    /**
     * deserialize ignores clazz and always returns a String; the unchecked cast works only because
     * main is declared to return String?.
     */
    private val mBinder = object: LambdaJsonBinder() {
        override fun <T : Any?> deserialize(content: ByteArray?, clazz: Class<T>?): T? {
            if (content == null) return null
            // Hand back the raw JSON text; it is parsed later with the wanted type
            val jsonString = content.inputStream().reader().readLines().joinToString(" ")
            Timber.tag(TAG).d("Result: $jsonString")
            return jsonString as T
        }
    }

    /**
     * Takes credentials from the default IdentityManager and the region from resources, then
     * caches the proxy in mCalls.
     */
    private fun createLambdaCalls(): LambdaCalls {
        val isp = IdentityManager.getDefaultIdentityManager().underlyingProvider
        val factory = LambdaInvokerFactory.builder()
            .context(App.app())
            .region(Regions.fromName(App.app().getString(R.string.aws_region)))
            .credentialsProvider(isp)
            .build()

        val calls = factory.build(LambdaCalls::class.java, mBinder)
        mCalls = calls
        return calls
    }

    /**
     * Synchronized so that two concurrent first calls cannot each build a proxy.
     */
    @Synchronized internal fun getLambdaCalls() = mCalls ?: createLambdaCalls()

    /**
     * type must be the full envelope type. The result is null when the reply is null or when any
     * exception is thrown, parse errors included.
     */
    suspend fun<T> invokeLambda(params: Map<String, String>, type: Type): ResponseEnvelope<T>? = withContext(Dispatchers.IO) {
        try {
            Timber.tag(TAG).d("Query: $params")
            getLambdaCalls().main(params)?.let { sGson.fromJson(it, type) }
        }
        catch (_: Exception) {
            null
        }
    }

    /**
     * For example, invokeLambda<User> parses the reply as ResponseEnvelope<User>.
     */
    suspend inline fun<reified T> invokeLambda(params: Map<String, String>): ResponseEnvelope<T>? {
        val type = object: TypeToken<T>() {}.type
        return invokeLambda(params, TypeToken.getParameterized(ResponseEnvelope::class.java, type).type)
    }

    /**
     * The element type comes from T::class.java, so a generic element type such as a List of Pair
     * loses its own type arguments.
     */
    suspend inline fun<reified T : Any> invokeListLambda(params: Map<String, String>): ResponseEnvelope<List<T>>? {
        val type = TypeToken.getParameterized(List::class.java, T::class.java).type
        return invokeLambda(params, TypeToken.getParameterized(ResponseEnvelope::class.java, type).type)
    }

    /**
     * With Any as payload, Gson fills the data with its generic maps, lists and primitives.
     */
    suspend fun invokeVoidLambda(params: Map<String, String>): ResponseEnvelope<Any>? {
        val type = object: TypeToken<Any>() {}.type
        return invokeLambda(params, TypeToken.getParameterized(ResponseEnvelope::class.java, type).type)
    }

    @Synchronized fun reset() {
        mCalls = null
    }
}

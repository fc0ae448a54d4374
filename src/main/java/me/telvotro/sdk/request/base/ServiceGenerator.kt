/*
 * Builds one Retrofit instance at construction and hands out service proxies from it. Requests
 * pass through an OkHttp client that limits concurrency and logs basic request lines. It also adds
 * the current token from the shared AccessTokenManager as an authorization header and can cache
 * responses on disk. When a call fails with a socket timeout, an event listener swaps in a
 * Retrofit whose client has a freshly built SSL context, and createService calls made after that
 * use the new instance.
 */
package me.telvotro.sdk.request.base

import com.google.gson.GsonBuilder
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.util.Arrays
import java.util.concurrent.TimeUnit
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import me.telvotro.sdk.request.base.calladapter.RxJavaErrorHandlerCallAdapterFactory
import okhttp3.Cache
import okhttp3.Call
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.Dispatcher
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.internal.Util
import okhttp3.internal.platform.Platform
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class ServiceGenerator(private val accessTokenManager: AccessTokenManager, cacheFile: File? = null) {
    /**
     * This is a nullable var because reInitSslSocketFactory replaces it. It is set in init, before
     * createService can be called.
     */
    private var retrofit: Retrofit? = null

    companion object {
        const val TIMEOUT = 30L
        val TIME_UNIT: TimeUnit = TimeUnit.SECONDS
    }

    init {
        // The base URL comes from the telvotro.baseUrl system property when that is set, otherwise
        // from Url.BASE_URL. serializeNulls makes null fields appear as JSON null in request
        // bodies instead of being dropped.
        retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("telvotro.baseUrl", Url.BASE_URL))
                .client(initOkHttp(cacheFile))
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().serializeNulls().create()))
                .addCallAdapterFactory(RxJavaErrorHandlerCallAdapterFactory.create())
                .build()
    }

    fun <T> createService(serviceClass: Class<T>): T {
        return retrofit!!.create(serviceClass)
    }

    private fun initOkHttp(cacheFile: File?): OkHttpClient {
        val dispatcher = Dispatcher()
        // Both limits are 4, so at most four calls run at once in total, and the dispatcher queues
        // any beyond that.
        dispatcher.maxRequestsPerHost = 4
        dispatcher.maxRequests = 4

        val clientBuilder = OkHttpClient.Builder()
                .connectionSpecs(getConnectionSpecs())
                .dispatcher(dispatcher)

        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BASIC

        clientBuilder.addInterceptor(logging)

        // This runs on OkHttp's failure path. Only a SocketTimeoutException triggers the SSL
        // rebuild; other IO errors just reach the default listener behaviour.
        clientBuilder.eventListener(object : EventListener() {
            override fun callFailed(call: Call, ioe: IOException) {
                super.callFailed(call, ioe)
                if (ioe is SocketTimeoutException) {
                    reInitSslSocketFactory()
                }
            }
        })

        clientBuilder.addInterceptor { chain ->
            val original = chain.request()
            val requestBuilder = original.newBuilder()
            // The token is read on every request, so a token set later in AccessTokenManager
            // applies to the next call without rebuilding the client. When the token is null, no
            // header is added.
            accessTokenManager.accessToken?.let {
                requestBuilder.addHeader(Url.PARAM_AUTHORIZATION, it)
            }
            chain.proceed(requestBuilder.build())
        }

        if (cacheFile != null) {
            // The size is 10L * 1024 * 1024 = 10,485,760 bytes, a 10 MiB disk cache in the given
            // directory.
            clientBuilder.cache(Cache(cacheFile, 10L * 1024 * 1024))
        }

        // Connect, read and write each get 30 seconds. Connection failures are not retried by
        // OkHttp, so they reach the caller's Rx chain directly.
        clientBuilder
                .connectTimeout(TIMEOUT, TIME_UNIT)
                .readTimeout(TIMEOUT, TIME_UNIT)
                .writeTimeout(TIMEOUT, TIME_UNIT)
                .retryOnConnectionFailure(false)

        return clientBuilder.build()
    }

    private fun getConnectionSpecs(): List<ConnectionSpec> {
        val cipherSuites = arrayOf(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384, CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_RSA_WITH_3DES_EDE_CBC_SHA, CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_ECDSA_WITH_RC4_128_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_RC4_128_SHA, CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA, CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA)
        // This starts from MODERN_TLS and replaces its cipher suite list with the array above,
        // keeping the other settings of MODERN_TLS.
        val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .cipherSuites(*cipherSuites)
                .build()

        // Cleartext is listed as well, so a plain http base URL is accepted in addition to TLS.
        return Util.immutableList(cs, ConnectionSpec.CLEARTEXT)
    }

    // Rebuilds the client with a fresh SSL context from the system trust manager.
    private fun reInitSslSocketFactory() {
        try {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)

            val trustManagers = trustManagerFactory.trustManagers
            // Exactly one X509TrustManager is required, because sslSocketFactory takes that trust
            // manager together with the factory.
            if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
            }

            val trustManager = trustManagers[0] as X509TrustManager

            val sslContext = Platform.get().sslContext
            sslContext.init(null, arrayOf<TrustManager>(trustManager), null)

            // Copies the current client's settings, such as interceptors, dispatcher, event
            // listener and cache, and changes only the SSL socket factory.
            val okHttpClient = (retrofit!!.callFactory() as OkHttpClient).newBuilder()
                    .sslSocketFactory(sslContext.socketFactory, trustManager)
                    .build()

            // Only this field is replaced. Service objects created earlier keep the Retrofit they
            // came from.
            retrofit =
                    retrofit!!.newBuilder().client(okHttpClient).build()

        } catch (exception: GeneralSecurityException) {
            // Security setup errors are rethrown as AssertionError from inside the event
            // listener's callFailed.
            throw AssertionError("No System TLS", exception)
        }
    }
}

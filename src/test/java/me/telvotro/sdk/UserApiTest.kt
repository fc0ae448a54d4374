/*
 * Tests UserApi against a mock server by queuing replies with reply() and taking recorded requests
 * in arrival order with request(). Each test builds a TelvotroSdk from a token (or null) and an
 * optional TestCache. It then checks the method, path, body and Authorization header of each
 * request, how status codes map to exception types, and which cache calls the API makes.
 */
package me.telvotro.sdk

import me.telvotro.sdk.exception.AlreadyRequestedException
import me.telvotro.sdk.exception.BadRequestException
import me.telvotro.sdk.exception.ForbiddenException
import me.telvotro.sdk.exception.MaximumCountReachedException
import me.telvotro.sdk.exception.MobileVerificationKeyExpiredException
import me.telvotro.sdk.exception.MobileVerificationKeyInvalidException
import me.telvotro.sdk.exception.NetworkConnectionException
import me.telvotro.sdk.exception.NotFoundException
import me.telvotro.sdk.exception.UnknownException
import me.telvotro.sdk.entity.UserEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import java.util.concurrent.TimeUnit
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

class UserApiTest : ApiTest() {

    /**
     * Takes the next recorded request and compares "METHOD path" and the UTF-8 body, where the
     * empty default means no body. The request is returned so callers can inspect its headers.
     */
    private fun check(request: String, body: String = ""): RecordedRequest {
        val recorded = request()
        assertEquals(request, "${recorded.method} ${recorded.path}")
        assertEquals(body, recorded.body.readUtf8())
        return recorded
    }

    @Test
    fun verifyMobileAndRegister() {
        val userApi = TelvotroSdk(null, null).userApi
        reply()
        reply()
        userApi.verifyMobile("0912").blockingAwait()
        userApi.register("0913").blockingAwait()
        // With a null token, verification is sent with no Authorization header.
        assertNull(check("POST /apiv1/member/verify/mobile/", "mobile=0912").getHeader("Authorization"))
        check("POST /apiv1/user/", "mobile=0913")
    }

    @Test
    fun verifyMobileAndRegisterIfRequired() {
        val userApi = TelvotroSdk(null, null).userApi
        reply()
        userApi.verifyMobileAndRegisterIfRequired("0912").blockingAwait()
        check("POST /apiv1/member/verify/mobile/", "mobile=0912")

        // A 404 on verify makes the API register and then verify again, which uses these three
        // replies and produces three requests in this order.
        reply("""{"message":"no member"}""", 404)
        reply()
        reply()
        userApi.verifyMobileAndRegisterIfRequired("0913").blockingAwait()
        check("POST /apiv1/member/verify/mobile/", "mobile=0913")
        check("POST /apiv1/user/", "mobile=0913")
        check("POST /apiv1/member/verify/mobile/", "mobile=0913")

        // Status 721 becomes AlreadyRequestedException with no registration attempt. The total of
        // 5 requests is 1 + 3 + 1.
        reply("""{"message":"slow down"}""", 721)
        val error = userApi.verifyMobileAndRegisterIfRequired("0914").blockingGet()
        assertTrue(error is AlreadyRequestedException)
        assertEquals(5, server.requestCount)
    }

    @Test
    fun loginKeepsTokenAndCachesUser() {
        val cache = TestCache()
        val userApi = TelvotroSdk(null, cache).userApi
        val token = token("7")
        reply("""{"accessToken":"$token","member":{"id":7,"firstName":"Ann"}}""")
        reply("""{"id":7}""")
        val logged = StringBuilder()
        // Captures OkHttpClient log records so the test can assert that the access token never
        // appears in HTTP logs. The handler is removed in finally so a failed login cannot leave
        // it on the shared logger.
        val logger = Logger.getLogger(OkHttpClient::class.java.name)
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.append(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        logger.addHandler(handler)
        val login = try { userApi.login("0912", "1234").blockingGet() } finally { logger.removeHandler(handler) }
        assertFalse(logged.contains(token))
        assertEquals("Ann", login.userEntity!!.firstName)
        check("POST /apiv1/session/", "mobile=0912&confirmationCode=1234")
        // Login is expected to store the returned member (id 7) in the cache exactly once.
        assertEquals(listOf("insert 7"), cache.calls)
        assertEquals(7L, userApi.currentUserId())
        userApi.currentUser().blockingGet()
        // The token from login is sent back as the raw Authorization value, with no prefix.
        assertEquals(token, request().getHeader("Authorization"))
    }

    @Test
    fun emailIsUnique() {
        val userApi = TelvotroSdk("t", null).userApi
        // The replies are used in order: 404 means unique (true), 200 means taken (false), and 500
        // surfaces as UnknownException through the Completable from ignoreElement.
        reply(code = 404)
        reply()
        reply(code = 500)
        assertTrue(userApi.emailIsUnique("a@b.c").blockingGet())
        // The '@' in the email is percent-encoded as %40 in the query string.
        check("HEAD /apiv1/member/email/?email=a%40b.c")
        assertEquals(false, userApi.emailIsUnique("a@b.c").blockingGet())
        assertTrue(userApi.emailIsUnique("a@b.c").ignoreElement().blockingGet() is UnknownException)
    }

    @Test
    fun update() {
        reply("""{"id":7,"firstName":"A","lastName":"B","email":"e@f.g"}""")
        val user = TelvotroSdk("t", null).userApi.update("A", "B", "e@f.g").blockingGet()
        assertEquals("e@f.g", user.email)
        // Unlike the form-encoded login and verify calls, update sends a JSON body.
        val recorded = check("PUT /apiv1/member/me/", """{"firstName":"A","lastName":"B","email":"e@f.g"}""")
        assertEquals("t", recorded.getHeader("Authorization"))
    }

    @Test
    fun currentUserWithAndWithoutCache() {
        val cache = TestCache()
        val userApi = TelvotroSdk("t", cache).userApi
        reply("""{"id":7,"firstName":"Net"}""")
        assertEquals("Net", userApi.currentUser().blockingGet().firstName)
        check("GET /apiv1/member/me/")

        cache.user.onNext(UserEntity().apply { firstName = "Cached" })
        reply("""{"id":7,"firstName":"Net"}""")
        // take(2) expects the cached user followed by the network user, and the timeout keeps a
        // stream that never emits twice from hanging the test.
        val results = userApi.currentUser(true).take(2).toList().timeout(5, TimeUnit.SECONDS).blockingGet()
        assertEquals(listOf(true to "Cached", true to "Net"), results.map { it.isCacheResult to it.result.firstName })
        // The network result is written back into the cache.
        assertEquals("Net", cache.user.value!!.firstName)
    }

    @Test
    fun currentUserId() {
        assertEquals(42L, TelvotroSdk(token("42"), null).userApi.currentUserId())
        // A null token, a non-JWT string and a token whose id is not numeric must each throw
        // NotFoundException. AssertionError is not caught by that handler, so it names the token
        // that did not throw.
        for (token in listOf(null, "not.a.jwt", token("x"))) {
            try {
                TelvotroSdk(token, null).userApi.currentUserId()
                throw AssertionError(token)
            } catch (e: NotFoundException) {
            }
        }
    }

    @Test
    fun logoutClearsTokenAndCache() {
        val cache = TestCache()
        TelvotroSdk(null, cache).userApi.logout()
        val userApi = TelvotroSdk(token("42"), cache).userApi
        userApi.logout()
        // Cleanup runs asynchronously, so this polls up to 51 times at 100 ms until two cache
        // calls appear. The first logout, made with no token, must add none.
        for (i in 0..50) if (cache.calls.size < 2) Thread.sleep(100)
        assertEquals(listOf("deleteUserById 42", "deleteAllMyChannels"), cache.calls)
        reply("{}")
        userApi.currentUser().blockingGet()
        // After logout, requests carry no Authorization header.
        assertNull(request().getHeader("Authorization"))
    }

    @Test
    fun errorsReachTheCaller() {
        val userApi = TelvotroSdk("t", null).userApi
        // Both 401 and 403 map to ForbiddenException, and an unlisted code such as 502 maps to
        // UnknownException.
        val expected = mapOf(
            400 to BadRequestException::class, 401 to ForbiddenException::class, 403 to ForbiddenException::class,
            404 to NotFoundException::class, 470 to MobileVerificationKeyInvalidException::class,
            721 to AlreadyRequestedException::class, 737 to MaximumCountReachedException::class,
            739 to MobileVerificationKeyExpiredException::class, 502 to UnknownException::class
        )
        for ((code, type) in expected) {
            reply("""{"message":"m$code"}""", code)
            val error = userApi.currentUser().ignoreElement().blockingGet()!!
            assertEquals(type, error::class)
            // The message is the code, two spaces, then the server message, for example "404
            // m404".
            assertEquals("$code  m$code", error.message)
        }
        // With the server stopped the connection fails, which must surface as
        // NetworkConnectionException.
        server.shutdown()
        val refused = TelvotroSdk("t", null).userApi.currentUser().ignoreElement().blockingGet()
        assertTrue(refused is NetworkConnectionException)
    }
}

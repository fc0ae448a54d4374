/*
 * Wraps the user endpoints of UserService, built by BaseApi, as Rx types, and keeps the access
 * token in AccessTokenManager in step with them. login stores the returned token and caches the
 * user. currentUserId reads the user id back out of that token. logout clears the cached user and
 * channels and then drops the token. The optional cache only comes into play when it is present or
 * explicitly requested.
 */
package me.telvotro.sdk.api

import com.auth0.jwt.JWT
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import me.telvotro.sdk.cache.TelvotroSdkCache
import me.telvotro.sdk.cache.base.Result
import me.telvotro.sdk.entity.LoginEntity
import me.telvotro.sdk.entity.UserEntity
import me.telvotro.sdk.exception.NotFoundException
import me.telvotro.sdk.request.UserRequest
import me.telvotro.sdk.request.base.AccessTokenManager
import me.telvotro.sdk.request.base.ServiceGenerator
import me.telvotro.sdk.request.service.UserService

class UserApi internal constructor(
    serviceGenerator: ServiceGenerator,
    private val accessTokenManager: AccessTokenManager,
    internal val mTelvotroSdkCache: TelvotroSdkCache?
) : BaseApi(serviceGenerator) {

    private val userService: UserService = createService(UserService::class.java)

    fun verifyMobile(mobile: String): Completable {
        return UserRequest(userService).verifyMobile(mobile)
    }

    fun register(mobile: String): Completable {
        return UserRequest(userService).register(mobile)
    }

    // An unknown mobile number is registered first and then verified again
    fun verifyMobileAndRegisterIfRequired(mobile: String): Completable {
        return Completable.create {
            try {
                // On a Completable, blockingGet returns the error or null; rethrowing it sends
                // NotFoundException to the register branch and any other error to tryOnError.
                verifyMobile(mobile).blockingGet()?.let { throw it }
                it.onComplete()
            } catch (e: NotFoundException) {
                register(mobile).blockingGet()?.let { throw it }
                verifyMobile(mobile).blockingGet()?.let { throw it }
                it.onComplete()
            } catch (t: Throwable) {
                it.tryOnError(t)
            }
        }
    }

    fun login(mobile: String, confirmationCode: String): Single<LoginEntity> {
        return UserRequest(userService).login(mobile, confirmationCode)
            .doOnSuccess {
                // The token is stored before the user is cached; a response missing either field
                // makes the !! throw, turning the success into an error downstream.
                accessTokenManager.accessToken = it.accessToken!!
                mTelvotroSdkCache?.userCache?.insert(it.userEntity!!)
            }
    }

    fun emailIsUnique(email: String): Single<Boolean> {
        return Single.create {
            try {
                UserRequest(userService).checkUniquenessEmail(email).blockingGet()?.let { throw it }
                // A completed uniqueness check means the email already exists, so false; only
                // NotFoundException yields true.
                it.onSuccess(false)
            } catch (e: NotFoundException) {
                it.onSuccess(true)
            } catch (t: Throwable) {
                it.tryOnError(t)
            }
        }
    }

    fun update(firstName: String?, lastName: String?, email: String?): Single<UserEntity> {
        return UserRequest(userService).update(firstName, lastName, email)
    }

    fun currentUser(): Single<UserEntity> {
        // Without cache the flowable emits one cloud Result and completes, so firstOrError takes
        // that single value.
        return currentUser(false)
            .firstOrError()
            .map { it.result }
    }

    fun currentUser(withCache: Boolean): Flowable<Result<UserEntity>> {
        // Requesting the cache requires both mTelvotroSdkCache and its userCache to be non-null;
        // otherwise the !! throws here at call time, before any subscription.
        val resultCacheFlowable = if (withCache) mTelvotroSdkCache!!.userCache!!.currentUser() else null

        val cloud = UserRequest(userService).currentUser()
        val cache = resultCacheFlowable?.readFromCache()
        val readFromCache = cache != null

        // When the cache is read, it drives the emissions; the cloud result only refreshes the cache
        return Flowable.create({ em: FlowableEmitter<Result<UserEntity>> ->
            val cacheDisposable = cache?.subscribe(
                { userEntity -> em.onNext(Result(true, userEntity)) },
                { em.tryOnError(it) },
                { em.onComplete() }
            )

            val cloudDisposable = cloud.subscribe(
                { userEntity ->
                    resultCacheFlowable?.insertToCache(userEntity)
                    // Example: with withCache true, subscribers see Result(true, user) from the
                    // cache while the cloud user is only inserted; with false, they get one
                    // Result(false, user) and completion.
                    if (!readFromCache) {
                        em.onNext(Result(false, userEntity))
                        em.onComplete()
                    }
                },
                { em.tryOnError(it) }
            )
            // Cancelling the downstream disposes both the cache and cloud subscriptions.
            em.setCancellable { cacheDisposable?.dispose(); cloudDisposable.dispose() }
        }, BackpressureStrategy.LATEST)
    }

    @Throws(NotFoundException::class)
    fun currentUserId(): Long {
        val token = accessTokenManager.accessToken
        if (token != null) {
            try {
                val decodedJwt = JWT().decodeJwt(token)
                // The id claim is read as a string and parsed; a bad token, missing claim or
                // non-numeric value lands in the empty catch and ends in NotFoundException.
                return decodedJwt.claims["id"]!!.asString().toLong()
            } catch (e: Exception) {
            }
        }
        throw NotFoundException("current user not found, you need to login first")
    }

    /**
     * Without a readable token, currentUserId throws, the catch swallows it, and nothing is
     * cleared.
     */
    fun logout() {
        try {
            val userId = currentUserId()
            // Cache cleanup runs asynchronously on the computation scheduler, so the token is
            // cleared without waiting for it to finish.
            Completable.defer {
                CompletableSource {
                    try {
                        mTelvotroSdkCache?.userCache?.deleteUserById(userId)
                        mTelvotroSdkCache?.channelCache?.deleteAllMyChannels()
                        it.onComplete()
                    } catch (e: Exception) {
                        it.onError(e)
                    }
                }
            }.subscribeOn(Schedulers.computation()).subscribe()
            accessTokenManager.accessToken = null
        } catch (e: NotFoundException) {
        }
    }
}

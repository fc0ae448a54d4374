/*
 * Exposes the user endpoints to SDK callers by forwarding each call to a UserService, which only
 * code in the same module can supply through the internal constructor. The methods add no logic of
 * their own and return the service's Rx types unchanged.
 */
package me.telvotro.sdk.request

import io.reactivex.Completable
import io.reactivex.Single
import me.telvotro.sdk.entity.LoginEntity
import me.telvotro.sdk.entity.UserEntity
import me.telvotro.sdk.request.service.UserService

class UserRequest {
    private val userService: UserService

    internal constructor(userService: UserService) {
        this.userService = userService
    }

    fun verifyMobile(mobile: String): Completable {
        return userService.verifyMobile(mobile)
    }

    fun login(mobile: String, confirmationCode: String): Single<LoginEntity> = userService.login(mobile, confirmationCode)

    fun register(mobile: String) = userService.register(mobile)

    fun checkUniquenessEmail(email: String) = userService.checkUniquenessEmail(email)

    /**
     * Each of the three values may be null. They are wrapped unchanged into one UpdateUserParam
     * and are not checked here.
     */
    fun update(firstName: String?, lastName: String?, email: String?) =
            userService.update(UserService.UpdateUserParam(firstName, lastName, email))

    fun currentUser(): Single<UserEntity> = userService.currentUser()
}

/*
 * Caches the current user as a Flowable read, with insert and delete by id.
 */
package me.telvotro.sdk.cache

import me.telvotro.sdk.cache.base.ResultCacheFlowable
import me.telvotro.sdk.entity.UserEntity

interface UserCache {

    fun currentUser(): ResultCacheFlowable<UserEntity>?
    fun deleteUserById(userId: Long)
    fun insert(userEntity: UserEntity)
}

/*
 * Wraps a user id in a one-item Flowable and loads the user through UserInfoQuery. It logs errors
 * with AuthErrorLogger without handling them and subscribes on the io scheduler.
 */
package com.galdazo.actions.sync

import com.galdazo.actions.model.User
import io.reactivex.Flowable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

internal object UserInfoLoader : Function<Optional<String>, Flowable<User>> {

    override fun apply(userId: Optional<String>): Flowable<User> =
            Flowable.just(userId)
                    .flatMap(UserInfoQuery(userId))
                    .doOnError(AuthErrorLogger)
                    .subscribeOn(Schedulers.io())

}

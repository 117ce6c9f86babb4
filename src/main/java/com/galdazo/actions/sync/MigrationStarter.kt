package com.galdazo.actions.sync

import io.reactivex.Single
import io.reactivex.functions.Function

class MigrationStarter(private val fromUid: String?, private val toUid: String?) : Function<String, Single<String>> {
    fun startMigration(token: String): Single<String>
            = UserDataMigrator.migrateUserData(token, fromUid!!, toUid!!)

    /**
     * Both uids must be non-null by the time apply() runs, or !! throws NullPointerException.
     */
    override fun apply(token: String): Single<String>
            = UserDataMigrator.migrateUserData(token, fromUid!!, toUid!!)
}

package com.galdazo.actions.sync

import io.reactivex.Single as t
import io.reactivex.functions.Function as i_2

class MigrationStarter(private val fromUid: String?, private val toUid: String?) : i_2<String, t<String>> {
    fun startMigration(token: String): t<String>
            = UserDataMigrator.migrateUserData(token, fromUid!!, toUid!!)

    /**
     * Both uids must be non-null by the time apply() runs, or !! throws NullPointerException.
     */
    override fun apply(token: String): t<String>
            = UserDataMigrator.migrateUserData(token, fromUid!!, toUid!!)
}

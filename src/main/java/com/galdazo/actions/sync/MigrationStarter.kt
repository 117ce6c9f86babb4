package com.galdazo.actions.sync

import f.b.t
import f.b.z.i_2

class MigrationStarter(private val fromUid: String?, private val toUid: String?) : i_2<String, t<String>> {
    fun startMigration(token: String): t<String>
            = UserDataMigrator.migrateUserData(token, fromUid!!, toUid!!)

    /**
     * Both uids must be non-null by the time a() runs, or !! throws NullPointerException.
     */
    override fun a(token: String): t<String>
            = UserDataMigrator.migrateUserData(token, fromUid!!, toUid!!)
}

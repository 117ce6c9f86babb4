/*
 * Maps a stored record with an action, date offset, time and last-updated value between the
 * Firebase Realtime Database and typed properties. Raw Any? fields hold the database values under
 * their @PropertyName names. Lazily computed typed properties, excluded from mapping, convert
 * those values once on first read. copyToIdentifier and copyToOwner build new instances through
 * the data class copy.
 */
package com.galdazo.actions.model

import com.google.firebase.database.Exclude
import com.google.firebase.database.PropertyName

data class Rem constructor (

        /**
         * Raw identifier for the model, as stored in the database.
         */
        @PropertyName("identifier")
        @JvmField
        @Transient
        val identifierUntyped: Any? = null,

        /**
         * Raw owner for the model, as stored in the database.
         */
        @PropertyName("owner")
        @JvmField
        val ownerUntyped: Any? = null,

        @PropertyName("action")
        @JvmField
        val actionUntyped: Any? = null,

        @PropertyName("dateOffset")
        @JvmField
        val dateOffsetUntyped: Any? = null,

        @PropertyName("lastUpdatedAt")
        @JvmField
        val lastUpdatedAtUntyped: Any? = null,

        @PropertyName("time")
        @JvmField
        val timeUntyped: Any? = null

) : Model
{

    /**
     * Identifier for the model. Falls back to `""`.
     */
    @get:Exclude
    @delegate:Exclude
    override val identifier: String by lazy {
        identifierUntyped as? String ?: ""
    }

    /**
     *  ID for the owner/user of the model. Falls back to `""`.
     */
    @get:Exclude
    @delegate:Exclude
    override val owner: String by lazy {
        ownerUntyped as? String ?: ""
    }

    @get:Exclude
    @delegate:Exclude
    val action: String? by lazy {
        this.actionUntyped as? String
    }

    @get:Exclude
    @delegate:Exclude
    val dateOffset: Long by lazy {
        this.dateOffsetUntyped.anyToLong()
    }

    @get:Exclude
    @delegate:Exclude
    val lastUpdatedAt: Double by lazy {
        this.lastUpdatedAtUntyped.anyToDouble()
    }

    @get:Exclude
    @delegate:Exclude
    val time: Long by lazy {
        this.timeUntyped.anyToLong()
    }

    // The returned copy recomputes identifier from the new raw value, because each instance holds
    // its own lazy delegates.
    override fun copyToIdentifier(identifier: String): Rem {
        return this.copy(identifierUntyped = identifier)
    }

    override fun copyToOwner(owner: String): Rem {
        return this.copy(ownerUntyped = owner)
    }

}

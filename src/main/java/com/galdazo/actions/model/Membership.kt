/*
 * Holds a membership record as read from and written to Firebase Realtime Database. Each stored
 * key maps through @PropertyName onto an untyped public field, and typed read-only views convert
 * those raw values lazily on first access. A value of an unexpected type therefore yields an empty
 * string, null, zero or false instead of a cast failure. The three @Exclude constructor fields and
 * every typed view stay out of the database mapping. The Model copy methods return a new instance
 * with one raw field replaced, and its views are recomputed from that field.
 */
package com.galdazo.actions.model

import com.google.firebase.database.Exclude
import com.google.firebase.database.PropertyName
import kotlin.jvm.JvmField

data class Membership(
        @PropertyName("identifier") @JvmField val identifierUntyped: Any? = null,
        @PropertyName("owner") @JvmField val ownerUntyped: Any? = null,
        @PropertyName("appName") @JvmField val appNameUntyped: Any? = null,
        @PropertyName("type") @JvmField val typeUntyped: Any? = null,
        @PropertyName("foreverCode") @JvmField val foreverCodeUntyped: Any? = null,
        @PropertyName("title") @JvmField val titleUntyped: Any? = null,
        @PropertyName("subtitle") @JvmField val subtitleUntyped: Any? = null,
        @PropertyName("expired") @JvmField val expiredUntyped: Any? = null,
        @PropertyName("expiry") @JvmField val expiryUntyped: Any? = null,
        @PropertyName("source") @JvmField val sourceUntyped: Any? = null,

        @Exclude val anonymous: Boolean? = null,
        @Exclude val email: String? = null,
        @Exclude val providerId: String? = null
) : Model {
    /**
     * A null or non-String raw identifier or owner becomes an empty string, so Model always sees a
     * non-null value.
     */
    @delegate:Exclude @get:Exclude override val identifier by lazy { identifierUntyped as? String? ?: "" }
    @delegate:Exclude @get:Exclude override val owner by lazy { ownerUntyped as? String? ?: "" }
    @delegate:Exclude @get:Exclude val type by lazy { typeUntyped as? String? }
    @delegate:Exclude @get:Exclude val foreverCode by lazy { anyToLong(foreverCodeUntyped) }
    @delegate:Exclude @get:Exclude val title by lazy { titleUntyped as? String? }
    @delegate:Exclude @get:Exclude val subtitle by lazy { subtitleUntyped as? String? }
    /**
     * True for a Boolean true or for a Long or Int above zero; any other value, such as a String,
     * gives false.
     */
    @delegate:Exclude @get:Exclude val expired by lazy { anyToBoolean(expiredUntyped) }
    @delegate:Exclude @get:Exclude val expiry by lazy { anyToDouble(expiryUntyped) }
    @delegate:Exclude @get:Exclude val source by lazy { sourceUntyped as? String? }

    override fun copyToIdentifier(identifier: String) = copy(identifierUntyped = identifier)
    override fun copyToOwner(owner: String) = copy(ownerUntyped = owner)
}

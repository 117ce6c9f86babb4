/*
 * Wraps one rep record from Firebase Realtime Database, whose fields are all read as untyped
 * values so that a stored value of an unexpected type does not break mapping. Each typed property
 * converts its raw field once, on first access, and is excluded from serialization, so writes
 * carry only the raw fields. The copy methods replace a single raw field.
 */
package com.galdazo.actions.model

import com.google.firebase.database.Exclude
import com.google.firebase.database.PropertyName
import java.util.TimeZone

data class Rep(
        @Transient @PropertyName("identifier") @JvmField val identifierUntyped: Any? = null,
        @PropertyName("owner") @JvmField val ownerUntyped: Any? = null,
        @PropertyName("action") @JvmField val actionUntyped: Any? = null,
        @PropertyName("count") @JvmField val countUntyped: Any? = null,
        @PropertyName("day") @JvmField val dayUntyped: Any? = null,
        @PropertyName("lastUpdatedAt") @JvmField val lastUpdatedAtUntyped: Any? = null,
        @PropertyName("mode") @JvmField val modeUntyped: Any? = null,
        @PropertyName("rule") @JvmField val ruleUntyped: Any? = null,
        @PropertyName("tz") @JvmField val tzUntyped: Any? = null,
        @PropertyName("timezone") @JvmField val timezoneUntyped: Any? = null,
) : Model {
    // Typed views of the raw database values, kept out of serialization.
    @delegate:Exclude @get:Exclude
    val action: String? by lazy { actionUntyped as? String }
    @delegate:Exclude @get:Exclude
    val count: Long by lazy { anyToLong(countUntyped) }
    @delegate:Exclude @get:Exclude
    val day: Long by lazy { anyToLong(dayUntyped) }
    /**
     * Falls back to an empty string when the value is absent or not a String, so the non-null
     * contract of the Model override holds.
     */
    @delegate:Exclude @get:Exclude
    override val identifier: String by lazy { identifierUntyped as? String ?: "" }
    @delegate:Exclude @get:Exclude
    val lastUpdatedAt: Long by lazy { anyToLong(lastUpdatedAtUntyped) }
    @delegate:Exclude @get:Exclude
    val mode: Long by lazy { anyToLong(modeUntyped) }
    @delegate:Exclude @get:Exclude
    override val owner: String by lazy { ownerUntyped as? String ?: "" }
    @delegate:Exclude @get:Exclude
    val rule: String by lazy { ruleUntyped as? String ?: "" }
    /**
     * Only the "timezone" field feeds this view; "tz" stays raw. It is null when the value is not
     * a String, and Java returns GMT for an ID it does not recognise.
     */
    @delegate:Exclude @get:Exclude
    val timezone: TimeZone? by lazy {
        (timezoneUntyped as? String)?.let { TimeZone.getTimeZone(it) }
    }

    /**
     * The new instance gets its own lazy delegates, so typed views are recomputed from the
     * replaced raw value.
     */
    override fun copyToIdentifier(identifier: String): Rep = copy(identifierUntyped = identifier)
    override fun copyToOwner(owner: String): Rep = copy(ownerUntyped = owner)
}

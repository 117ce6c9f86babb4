/*
 * Maps an action list record from the Firebase database onto untyped fields, then exposes typed
 * views that convert each raw value once, on first access. String views become empty when the
 * value is missing or is not a String; the others go through anyToLong and anyToBoolean.
 */
package com.galdazo.actions.model

import com.google.firebase.database.Exclude
import com.google.firebase.database.PropertyName
import kotlin.jvm.JvmField
import kotlin.jvm.Transient

/**
 * Actions list mapped to Firebase database fields.
 */
data class ActionsList(
    @field:PropertyName("identifier") @Transient @JvmField val identifierUntyped: Any? = null,
    @field:PropertyName("owner") @JvmField val ownerUntyped: Any? = null,

    @field:PropertyName("title") @JvmField val titleUntyped: Any? = null,
    @field:PropertyName("listType") @JvmField val listTypeUntyped: Any? = null,

    @field:PropertyName("isHidden") @JvmField val isHiddenUntyped: Any? = null,
    @field:PropertyName("displayIndex") @JvmField val displayIndexUntyped: Any? = null,

    @field:PropertyName("themeId") @JvmField val themeIdUntyped: Any? = null

) : Model {
    /**
     * Exclude on both the delegate and the getter keeps the lazy holder and the typed property out
     * of Firebase field mapping.
     */
    @delegate:Exclude @get:Exclude
    override val identifier: String by lazy { identifierUntyped as? String ?: "" }
    @delegate:Exclude @get:Exclude
    override val owner: String by lazy { ownerUntyped as? String ?: "" }

    @delegate:Exclude @get:Exclude
    val title: String by lazy { titleUntyped as? String ?: "" }
    @delegate:Exclude @get:Exclude
    val listType: Long by lazy { anyToLong(listTypeUntyped) }

    @delegate:Exclude @get:Exclude
    val isHidden: Boolean by lazy { anyToBoolean(isHiddenUntyped) }
    @delegate:Exclude @get:Exclude
    val displayIndex: Long by lazy { anyToLong(displayIndexUntyped) }

    @delegate:Exclude @get:Exclude
    val themeId: String by lazy { themeIdUntyped as? String ?: "" }

    /**
     * Returns a new instance whose lazy identifier is worked out again from the given value; this
     * instance stays unchanged.
     */
    override fun copyToIdentifier(identifier: String): ActionsList {
        return copy(identifierUntyped = identifier)
    }

    override fun copyToOwner(owner: String): ActionsList {
        return copy(ownerUntyped = owner)
    }
}

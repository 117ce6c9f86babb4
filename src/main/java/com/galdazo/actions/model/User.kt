/*
 * Firebase Realtime Database record for a user. Each stored property maps to an untyped field, and
 * the [Model] identifier and owner are read from those fields as strings.
 */
package com.galdazo.actions.model

import com.google.firebase.database.Exclude
import com.google.firebase.database.PropertyName

data class User(
        @field:PropertyName("identifier") @JvmField val identifierUntyped: Any? = null,
        @field:PropertyName("owner") @JvmField val ownerUntyped: Any? = null,
        @field:PropertyName("actionsApp") @JvmField val actionsAppUntyped: Any? = null,
        @field:PropertyName("country") @JvmField val countryUntyped: Any? = null,
        @field:PropertyName("timezone") @JvmField val timezoneUntyped: Any? = null,
        @field:PropertyName("language") @JvmField val languageUntyped: Any? = null,
        @field:PropertyName("emailPermission") @JvmField val emailPermissionUntyped: Any? = null,
        @field:PropertyName("emailPermissionUpdatedAt") @JvmField val emailPermissionUpdatedAtUntyped: Any? = null,
        @field:PropertyName("ratedActionsInPlayStore") @JvmField val ratedActionsInPlayStoreUntyped: Any? = null
) : Model {
    /**
     * Computed once, on first access. A missing or non-string value becomes an empty string.
     * Excluded so it is not written back to the database.
     */
    @delegate:Exclude @get:Exclude override val identifier: String by lazy { identifierUntyped as? String ?: "" }
    @delegate:Exclude @get:Exclude override val owner: String by lazy { ownerUntyped as? String ?: "" }

    /**
     * Returns a new instance with only the identifier field replaced. The copy computes its own
     * lazy identifier from the new value.
     */
    override fun copyToIdentifier(identifier: String): Model {
        return copy(identifierUntyped = identifier)
    }

    override fun copyToOwner(owner: String): Model {
        return copy(ownerUntyped = owner)
    }
}

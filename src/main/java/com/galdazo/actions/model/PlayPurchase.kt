/*
 * Maps a purchase record between the Firebase Realtime Database and typed Kotlin properties. The
 * database mapper reads and writes the raw Any? constructor fields under their @PropertyName
 * names, so those fields accept whatever value type is stored. Each typed property converts its
 * raw field once, on first read, and is excluded on both getter and delegate so that it is not
 * written back as a duplicate. The copyTo methods return new instances with one raw field replaced
 * and leave the receiver unchanged.
 */
package com.galdazo.actions.model

import com.google.firebase.database.Exclude
import com.google.firebase.database.PropertyName

data class PlayPurchase constructor (

    /**
     * Raw identifier for the model, as stored in the database.
     */
    @PropertyName("identifier")
    @JvmField
    val identifierUntyped: Any? = null,

    /**
     * Raw owner for the model, as stored in the database.
     */
    @PropertyName("owner")
    @JvmField
    val ownerUntyped: Any? = null,

    @PropertyName("orderId")
    @JvmField
    val orderIdUntyped: Any? = null,

    @PropertyName("packageName")
    @JvmField
    val packageNameUntyped: Any? = null,

    @PropertyName("purchaseTime")
    @JvmField
    val purchaseTimeUntyped: Any? = null,

    @PropertyName("purchaseToken")
    @JvmField
    val purchaseTokenUntyped: Any? = null,

    @PropertyName("sku")
    @JvmField
    val skuUntyped: Any? = null,

    @PropertyName("isAutoRenewing")
    @JvmField
    val isAutoRenewingUntyped: Any? = null,

    @PropertyName("lastUpdated")
    @JvmField
    val lastUpdatedUntyped: Any? = null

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

    // A stored value that is not a String, such as a number, yields null here instead of being
    // converted to text.
    @get:Exclude
    @delegate:Exclude
    val orderId: String? by lazy {
        this.orderIdUntyped as? String
    }

    @get:Exclude
    @delegate:Exclude
    val packageName: String? by lazy {
        this.packageNameUntyped as? String
    }

    // Unlike the String properties, this value goes through the anyToLong helper, so its result
    // type is a non-null Long.
    @get:Exclude
    @delegate:Exclude
    val purchaseTime: Long by lazy {
        this.purchaseTimeUntyped.anyToLong()
    }

    @get:Exclude
    @delegate:Exclude
    val purchaseToken: String? by lazy {
        this.purchaseTokenUntyped as? String
    }

    @get:Exclude
    @delegate:Exclude
    val sku: String? by lazy {
        this.skuUntyped as? String
    }

    @get:Exclude
    @delegate:Exclude
    val isAutoRenewing: Boolean by lazy {
        this.isAutoRenewingUntyped.anyToBoolean()
    }

    @get:Exclude
    @delegate:Exclude
    val lastUpdated: Double by lazy {
        this.lastUpdatedUntyped.anyToDouble()
    }

    // The copy gets its own lazy delegates, so identifier on the result reads the new raw value,
    // not the value cached on this instance.
    override fun copyToIdentifier(identifier: String): PlayPurchase {
        return this.copy(identifierUntyped = identifier)
    }

    override fun copyToOwner(owner: String): PlayPurchase {
        return this.copy(ownerUntyped = owner)
    }
}

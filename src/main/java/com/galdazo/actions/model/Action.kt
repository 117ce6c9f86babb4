/*
 * Action wraps a Firebase record whose stored properties arrive as untyped values and exposes
 * typed read-only views of them, each computed lazily on first access and then cached for that
 * instance. The Firebase annotations bind the Any? constructor fields to stored names, while the
 * typed views, the attached list and the reminder and repeat sets are excluded from the mapping.
 * The copy helpers change identifier or owner by building a new instance, whose lazy views start
 * uncomputed and so reflect the new raw value.
 */
package com.galdazo.actions.model

import com.google.firebase.database.Exclude
import com.google.firebase.database.PropertyName
import java.util.Date

@Suppress("SpellCheckingInspection")
data class Action(

    //<editor-fold desc="Fields">

    @JvmField
    @field:PropertyName("identifier")
    @Transient
    val identifierUntyped: Any? = null,

    @JvmField
    @field:PropertyName("owner")
    val ownerUntyped: Any? = null,

    @JvmField
    @field:PropertyName("title")
    val titleUntyped: Any? = null,

    @JvmField
    @field:PropertyName("list")
    val listUntyped: Any? = null,

    @JvmField
    @field:PropertyName("completed")
    val completedUntyped: Any? = null,

    @JvmField
    @field:PropertyName("completionDate")
    val completionDateUntyped: Any? = null,

    @JvmField
    @field:PropertyName("due")
    val dueUntyped: Any? = null,

    @JvmField
    @field:PropertyName("displayIndex")
    val displayIndexUntyped: Any? = null,

    @JvmField
    @field:PropertyName("lastUpdatedAt")
    val lastUpdatedAtUntyped: Any? = null,

    @JvmField
    @field:PropertyName("lastUpdatedCompletionAt")
    val lastUpdatedCompletionAtUntyped: Any? = null,

    @JvmField
    @field:PropertyName("notes")
    val notesUntyped: Any? = null,

    @JvmField
    @field:PropertyName("hidden")
    val hiddenUntyped: Any? = null,

    @JvmField
    @field:PropertyName("markedForDeletion")
    val markedForDeletionUntyped: Any? = null,

    @JvmField
    @field:PropertyName("remindersExternalId")
    val remindersExternalId: Any? = null,

    @JvmField
    @field:PropertyName("scheduleDisplayIndex")
    val scheduleDisplayIndexUntyped: Any? = null,

    @Exclude
    @JvmField
    @field:PropertyName("reps")
    val repsUntyped: Any? = null,

    @Exclude
    @JvmField
    @field:PropertyName("rems")
    val remsUntyped: Any? = null,

    //</editor-fold>

    //<editor-fold desc="Non-Codable Fields">

    @Exclude @get:Exclude val actionsList: ActionsList? = null,

    @Exclude
    @get:Exclude
    val reminders: Set<Rem> = emptySet(),

    @Exclude
    @get:Exclude
    val repeats: Set<Rep> = emptySet()

    //</editor-fold>

) : Model {

    //<editor-fold desc="Lazy Computed Fields">

    @delegate:Exclude
    @get:Exclude
    override val identifier: String by lazy {
        // The safe cast makes an absent value, or one stored with a non-String type, read as an
        // empty string instead of throwing. owner, title, list and notes follow the same rule.
        identifierUntyped as? String ?: ""
    }

    @delegate:Exclude
    @get:Exclude
    override val owner: String by lazy {
        ownerUntyped as? String ?: ""
    }

    @delegate:Exclude
    @get:Exclude
    val hidden: Boolean by lazy {
        anyToBoolean(hiddenUntyped)
    }

    @delegate:Exclude
    @get:Exclude
    val markedForDeletion: Boolean by lazy {
        anyToBoolean(markedForDeletionUntyped)
    }

    @delegate:Exclude
    @get:Exclude
    val title: String by lazy {
        titleUntyped as? String ?: ""
    }

    @delegate:Exclude
    @get:Exclude
    val list: String by lazy {
        listUntyped as? String ?: ""
    }

    @delegate:Exclude
    @get:Exclude
    val completed: Boolean by lazy {
        anyToBoolean(completedUntyped)
    }

    @delegate:Exclude
    @get:Exclude
    val completionDate: Date? by lazy {
        if (completionDateUntyped != null) {
            // The stored value is treated as seconds and scaled to the milliseconds Date expects.
            // For example, 1.5 becomes 1500.0, giving Date(1500). toLong then drops any fraction
            // of a millisecond.
            val time = anyToDouble(completionDateUntyped) * 1000
            Date(time.toLong())
        } else {
            null
        }
    }

    @delegate:Exclude
    @get:Exclude
    val due: Due? by lazy {
        // The first branch also matches null, because the type is nullable, so a missing due
        // returns null there. A Due that is already built passes through unchanged.
        when (dueUntyped) {
            is Due? -> {
                dueUntyped
            }
            is Map<*, *> -> {
                // A nested object read from the database arrives as a map. The unchecked cast
                // assumes its keys are strings; the cast itself is not verified when it runs.
                @Suppress("UNCHECKED_CAST")
                Due(dueUntyped as Map<String, Any>)
            }
            else -> {
                null
            }
        }
    }

    @delegate:Exclude
    @get:Exclude
    val displayIndex: Long by lazy {
        anyToLong(displayIndexUntyped)
    }

    @delegate:Exclude
    @get:Exclude
    val lastUpdatedAt: Long by lazy {
        anyToLong(lastUpdatedAtUntyped)
    }

    @delegate:Exclude
    @get:Exclude
    val lastUpdatedCompletionAt: Long by lazy {
        anyToLong(lastUpdatedCompletionAtUntyped)
    }

    @delegate:Exclude
    @get:Exclude
    val notes: String by lazy {
        notesUntyped as? String ?: ""
    }

    @delegate:Exclude
    @get:Exclude
    val scheduleDisplayIndex: Long by lazy {
        anyToLong(scheduleDisplayIndexUntyped)
    }

    //</editor-fold>

    fun beforehandReminder(): Rem? = reminders.firstOrNull() { it.dateOffsetUntyped != null }

    // If several reminders have a time, the one returned depends on the set's iteration order. A
    // reminder that has both a time and a date offset can be returned both here and by
    // beforehandReminder.
    fun onTheDayReminder(): Rem? = reminders.firstOrNull() { it.timeUntyped != null}

    // Only the constructor field changes. The lazy identifier is recomputed from it on the new
    // instance, since the lazy properties are not constructor parameters and copy does not carry
    // their cached values over.
    override fun copyToIdentifier(identifier: String): Action = copy(identifierUntyped = identifier)

    override fun copyToOwner(owner: String): Action = copy(ownerUntyped = owner)
}

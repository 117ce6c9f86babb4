/*
 * Creates a new action and writes it, with its repeats and reminders, to the Firebase database for
 * the signed-in user. create fills in the default functions, and createWith fetches the schedule
 * and list display indices, gives the action a new identifier and hands it to a persist function.
 * ActionPersistFunction links each repeat and reminder to the action's identifier and copies all
 * three kinds of model to the current user as owner. It writes each set as a map of child updates
 * and then zips the owned parts back into one action.
 */
package com.galdazo.actions.ui.create

import android.util.Log
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Exclude
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.Due
import com.galdazo.actions.model.Model
import com.galdazo.actions.model.Modification
import com.galdazo.actions.model.Patch
import com.galdazo.actions.model.Rem
import com.galdazo.actions.model.Rep
import com.galdazo.actions.model.intersectById
import com.galdazo.actions.model.minusById
import com.galdazo.actions.model.propertyName
import com.galdazo.actions.model.sortedById
import com.galdazo.actions.sync.currentUserOnce
import com.galdazo.actions.sync.nextListDisplayIndex
import com.galdazo.actions.sync.nextScheduleDisplayIndex
import com.galdazo.actions.sync.auth
import com.galdazo.actions.sync.database
import com.galdazo.actions.sync.newIdentifier
import com.galdazo.actions.sync.patchCollection
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function as RxFunction
import io.reactivex.rxkotlin.Maybes
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.javaField

object ActionCreator {

  /**
   * Entry point with the production functions. Tests or other callers can pass their own functions
   * through createWith.
   */
  @JvmStatic
  fun create(action: Action): Maybe<Action> {
    return createWith(
      action,
      NextScheduleIndexFunction,
      NextDisplayIndexFunction,
      ActionPersistFunction
    ) }

  /**
   * The three function parameters let index lookup and storage be replaced. The result is empty or
   * failed whenever persist's Maybe is.
   */
  @JvmStatic
  fun createWith(
    action: Action,
    nextScheduleDisplayIndex: (Due?) -> Single<Long>,
    nextListDisplayIndex: (String) -> Single<Long>,
    persist: (Action) -> Maybe<Action>
  ): Maybe<Action> {
    // Both indices are fetched in parallel. If either Single fails, the result fails and persist
    // is never called. The new action gets its own identifier and keeps the typed title.
    return Single.zip(
      nextScheduleDisplayIndex(action.due),
      nextListDisplayIndex(action.list), BiFunction { nextScheduleDisplayIndex: Long, nextListDisplayIndex: Long ->
        action.copy(
          identifierUntyped = newIdentifier(),
          displayIndexUntyped = nextListDisplayIndex,
          scheduleDisplayIndexUntyped = nextScheduleDisplayIndex
        )
      }
    )
      .flatMapMaybe { persist(it) }
  }

  /**
   * Adapts the nextScheduleDisplayIndex function to a function object, so it can be passed as
   * createWith's schedule-index argument.
   */
  object NextScheduleIndexFunction : (Due?) -> Single<Long> {
    override fun invoke(due: Due?): Single<Long> {
      return nextScheduleDisplayIndex(due)
    }
  }

  /**
   * Same adapter for the list display index. The argument is the action's list value.
   */
  object NextDisplayIndexFunction : (String) -> Single<Long> {
    override fun invoke(list: String): Single<Long> {
      return nextListDisplayIndex(list)
    }
  }

  /**
   * Writes the action, its repeats and its reminders, and returns the action as it was stored for
   * the owner.
   */
  object ActionPersistFunction : (Action) -> Maybe<Action> {
    override fun invoke(action: Action): Maybe<Action> {
      // Repeats and reminders are copied so they point at this action's identifier. createWith has
      // just assigned that identifier, so it must run first. Collecting into sets merges copies
      // that are now equal.
      val reminders = action.reminders.map {
        it.copy(actionUntyped = action.identifier)
      }
        .toSet()

      val repeats = action.repeats.map {
        it.copy(actionUntyped = action.identifier)
      }
        .toSet()

      // Each of the three sources looks up the current user on its own and writes its set in
      // doOnSuccess before the zip emits. If any source completes empty, the zip completes empty.
      // A write already made by another source is not undone. The action source takes first() of a
      // set built from one model, and that fails with an error if the copy was not an Action.
      return Maybes.zip(
        currentUserOnce(auth())
          .map { OwnedActionsMapper(setOf(action)).toOwnedActions(it) }
          .doOnSuccess(ActionPatchApplier(database))
          .map { set -> set.first() },
        currentUserOnce(auth())
          .map { OwnedRepeatsMapper(repeats).toOwnedRepeats(it) }
          .doOnSuccess(RepPatchApplier(database)),
        currentUserOnce(auth())
          .map { OwnedRemindersMapper(reminders).toOwnedReminders(it) }
          .doOnSuccess(ReminderPatchApplier(database))
      )
        .map(ActionPartsCombiner)
    }

    /**
     * Turns models into copies owned by userId. Any copy that is not an Action is dropped, so the
     * result can be smaller than the input.
     */
    class OwnedActionsMapper(val set: Set<Model>) {
      fun toOwnedActions(userId: String): Set<Action> {
        return set.asSequence()
          .mapNotNull(CopyActionToOwner(userId))
          .toSet()
      }

      /**
       * The safe cast yields null for a non-Action copy, and mapNotNull then discards it.
       */
      class CopyActionToOwner(val userId: String) : (Model) -> Action? {
        override fun invoke(model: Model): Action? {
          return model.copyToOwner(userId) as? Action
        }
      }
    }

    /**
     * Builds a patch from the updated actions and writes it as one updateChildren call.
     */
    class ActionPatchApplier(val database: DatabaseReference) : Consumer<Set<Action>> {
      override fun accept(updated: Set<Action>) {
        // The comparison base is always empty, so the patch is built from the updated set alone.
        val existing = emptySet<Action>()
        @Suppress("UNCHECKED_CAST") val patch = Patch(
          minusById(updated, existing) as Set<Model>,
          minusById(existing, updated) as Set<Model>,
          ActionModificationsFunction(existing, updated).invoke()
        )

        // Additions map identifier to the whole model, and removals map identifier to null, which
        // clears the child. Modifications use keys of the form identifier/property. Because toMap
        // keeps the last value for a repeated key, a modification entry overrides a removal, and a
        // removal overrides an addition.
        val childUpdates = listOf(
          patch.additions.map { model -> model.identifier to model },
          patch.removals.map { model -> model.identifier to null },
          patch.modifications.flatMap { action ->
            action.patch.entries.map { it.key to it.value }
              .map { "${action.updated.identifier}/${it.first}" to it.second }
          }
        )
          .flatten()
          .toMap()
        // With nothing to write, the database is not touched.
        if (childUpdates.isNotEmpty()) {
          Log.i("DATABASE", "applyPatch: $childUpdates")
          // The task returned by updateChildren is not observed, so the chain goes on before the
          // write finishes, and a failed write does not fail the Maybe.
          database
            .child(patchCollection(patch))
            .updateChildren(childUpdates)
        }
      }

      /**
       * Pairs old and new versions of models that share an identifier and records which fields
       * changed.
       */
      class ActionModificationsFunction(
        val first: Set<Action>,
        val second: Set<Action>
      ) : () -> Set<Modification<Model>> {
        override fun invoke(): Set<Modification<Model>> {
          // Keeps the models in first whose identifier is also in second but which are not equal
          // to their counterpart. The next line does the same from the other side.
          val firstMinusSecond = (first intersectById second) - second
          val secondMinusFirst = (second intersectById first) - first
          // Both sides are sorted by identifier so that zip pairs models with the same identifier.
          // zip stops at the shorter list.
          return firstMinusSecond.sortedById()
            .zip(secondMinusFirst.sortedById())
            .map { (firstModel, secondModel) ->
              // Properties annotated with @Exclude on the field or the getter are left out of the diff
              val properties = Action::class.memberProperties
                .filter {
                  it.javaField?.annotations?.any { it is Exclude } != true &&
                    it.getter.annotations.none { it is Exclude }
                }
              // Values are compared with equals on each property. For example, if only a title
              // changes from a to b, one property remains.
              val differentProperties = properties.filter { property -> property.get(firstModel) != property.get(secondModel) }
              // The change map goes from each property's propertyName() to its new value, taken
              // from the second model. In the example it holds one entry with value b.
              val changeMap = differentProperties.map {
                it.propertyName() to it.get(secondModel)
              }
                .toMap()
              Modification(firstModel as Model, secondModel as Model, changeMap)
            }
            .toSet()
        }
      }
    }

    /**
     * Same owner copy as for actions, keeping only Rep results.
     */
    class OwnedRepeatsMapper(val set: Set<Rep>) {
      fun toOwnedRepeats(userId: String): Set<Rep> {
        return set.asSequence()
          .mapNotNull(CopyRepeatToOwner(userId))
          .toSet()
      }

      class CopyRepeatToOwner(val userId: String) : (Model) -> Rep? {
        override fun invoke(model: Model): Rep? {
          return model.copyToOwner(userId) as? Rep
        }
      }
    }

    /**
     * Same patch building and write as ActionPatchApplier, but for repeats.
     */
    class RepPatchApplier(val database: DatabaseReference) : Consumer<Set<Rep>> {
      override fun accept(updated: Set<Rep>) {
        val existing = emptySet<Rep>()
        @Suppress("UNCHECKED_CAST") val patch = Patch(
          minusById(updated, existing) as Set<Model>,
          minusById(existing, updated) as Set<Model>,
          RepModificationsFunction(existing, updated).invoke()
        )

        val childUpdates = listOf(
          patch.additions.map { model -> model.identifier to model },
          patch.removals.map { model -> model.identifier to null },
          patch.modifications.flatMap { action ->
            action.patch.entries.map { it.key to it.value }
              .map { "${action.updated.identifier}/${it.first}" to it.second }
          }
        )
          .flatten()
          .toMap()
        if (childUpdates.isNotEmpty()) {
          Log.i("DATABASE", "applyPatch: $childUpdates")
          database
            .child(patchCollection(patch))
            .updateChildren(childUpdates)
        }
      }

      /**
       * Same diff as ActionModificationsFunction, using the properties of Rep.
       */
      class RepModificationsFunction(
        val first: Set<Rep>,
        val second: Set<Rep>
      ) : () -> Set<Modification<Model>> {
        override fun invoke(): Set<Modification<Model>> {
          val firstMinusSecond = (first intersectById second) - second
          val secondMinusFirst = (second intersectById first) - first
          return firstMinusSecond.sortedById()
            .zip(secondMinusFirst.sortedById())
            .map { (firstModel, secondModel) ->
              val properties = Rep::class.memberProperties
                .filter {
                  it.javaField?.annotations?.any { it is Exclude } != true &&
                    it.getter.annotations.none { it is Exclude }
                }
              val differentProperties = properties.filter { property -> property.get(firstModel) != property.get(secondModel) }
              val changeMap = differentProperties.map {
                it.propertyName() to it.get(secondModel)
              }
                .toMap()
              Modification(firstModel as Model, secondModel as Model, changeMap)
            }
            .toSet()
        }
      }
    }

    /**
     * Same owner copy as for actions, keeping only Rem results.
     */
    class OwnedRemindersMapper(val set: Set<Rem>) {
      fun toOwnedReminders(userId: String): Set<Rem> {
        return set.asSequence()
          .mapNotNull(CopyReminderToOwner(userId))
          .toSet()
      }

      class CopyReminderToOwner(val userId: String) : (Model) -> Rem? {
        override fun invoke(model: Model): Rem? {
          return model.copyToOwner(userId) as? Rem
        }
      }
    }

    /**
     * Same patch building and write as ActionPatchApplier, but for reminders.
     */
    class ReminderPatchApplier(val database: DatabaseReference) : Consumer<Set<Rem>> {
      override fun accept(updated: Set<Rem>) {
        val existing = emptySet<Rem>()
        @Suppress("UNCHECKED_CAST") val patch = Patch(
          minusById(updated, existing) as Set<Model>,
          minusById(existing, updated) as Set<Model>,
          ReminderModificationsFunction(existing, updated).invoke()
        )

        val childUpdates = listOf(
          patch.additions.map { model -> model.identifier to model },
          patch.removals.map { model -> model.identifier to null },
          patch.modifications.flatMap { action ->
            action.patch.entries.map { it.key to it.value }
              .map { "${action.updated.identifier}/${it.first}" to it.second }
          }
        )
          .flatten()
          .toMap()
        if (childUpdates.isNotEmpty()) {
          Log.i("DATABASE", "applyPatch: $childUpdates")
          database
            .child(patchCollection(patch))
            .updateChildren(childUpdates)
        }
      }

      /**
       * Same diff as ActionModificationsFunction, using the properties of Rem.
       */
      class ReminderModificationsFunction(
        val first: Set<Rem>,
        val second: Set<Rem>
      ) : () -> Set<Modification<Model>> {
        override fun invoke(): Set<Modification<Model>> {
          val firstMinusSecond = (first intersectById second) - second
          val secondMinusFirst = (second intersectById first) - first
          return firstMinusSecond.sortedById()
            .zip(secondMinusFirst.sortedById())
            .map { (firstModel, secondModel) ->
              val properties = Rem::class.memberProperties
                .filter {
                  it.javaField?.annotations?.any { it is Exclude } != true &&
                    it.getter.annotations.none { it is Exclude }
                }
              val differentProperties = properties.filter { property -> property.get(firstModel) != property.get(secondModel) }
              val changeMap = differentProperties.map {
                it.propertyName() to it.get(secondModel)
              }
                .toMap()
              Modification(firstModel as Model, secondModel as Model, changeMap)
            }
            .toSet()
        }
      }
    }

    /**
     * Merges the three zipped results into one action.
     */
    object ActionPartsCombiner : RxFunction<Triple<Action, Set<Rep>, Set<Rem>>, Action> {
      override fun apply(
        triple: Triple<Action, Set<Rep>, Set<Rem>>
      ): Action {
        val (action, repeats, reminders) = triple
        // The owned repeats and reminders replace the action's own sets, so the returned action
        // carries the copies that were written.
        return action.copy(
          repeats = repeats,
          reminders = reminders
        )
      }
    }
  }
}


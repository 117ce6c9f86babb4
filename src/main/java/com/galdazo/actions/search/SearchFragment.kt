/*
 * Runs a search screen made of three parts. A text field's changes push a query and a filter
 * through emitQuery and emitFilter. Three filter buttons restyle themselves and re-send the
 * filter. A result list's adapter events toggle an action bar and scroll back to the top. The
 * field `filter` is the shared state: button clicks set it, and every non-empty text change
 * re-sends it. The CompositeDisposable is made in onAttach and disposed in onDetach, so the
 * keyboard and back-click subscriptions last between those two calls.
 */
package com.galdazo.actions.search

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.view.RxView
import com.galdazo.actions.ViewIds
import com.galdazo.actions.membership.SettingsFragment
import com.galdazo.actions.model.Action
import com.galdazo.actions.release.R
import com.galdazo.actions.ui.list.ActionListAdapter
import com.galdazo.actions.ui.list.ActionListView
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.ui.list.SearchListCardView
import com.galdazo.actions.util.KeyboardEditText
import com.galdazo.actions.util.KeyboardObserver
import com.galdazo.actions.util.KeyboardState
import com.galdazo.actions.util.RollingLayoutManager
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.withLatestFrom
import java.util.concurrent.TimeUnit

open class SearchFragment : SettingsFragment() {

    /**
     * Starts as ALL; only the three filter button clicks change it.
     */
    private var filter = FilterType.ALL
    /**
     * Set only when the attached context implements SearchListener; while null, card clicks and
     * swipes go nowhere.
     */
    private var listener: SearchFragment.SearchListener? = null
    /**
     * Created in onAttach and set to null in onDetach(). The ?. calls skip subscriptions made while it is
     * null.
     */
    private var disposables: CompositeDisposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Disposing ends the keyboard-height and back-click subscriptions. Nulling makes later add
        // calls no-ops until onAttach creates a new container.
        disposables?.dispose()
        disposables = null
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the field regains focus and the keyboard each time the fragment
        // comes back to the foreground.
        focusSearchFieldAfterDelay()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SearchListener) {
            listener = context
        }
        disposables = CompositeDisposable()
    }

    /**
     * Sets up the search field, the filter buttons, the result list and the
     * keyboard observer once the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<KeyboardEditText>(ViewIds.searchActionsEditText)?.apply {
            // setup text on keyboardeditText
            imeOptions = EditorInfo.IME_ACTION_DONE
            // Sets the content type without changing the key listener or transformation, so only
            // the keyboard layout is affected.
            setRawInputType(InputType.TYPE_CLASS_TEXT)

            // On back while the keyboard is up, hides it and clears focus; the field is looked up
            // again by id.
            setImeBackListener {
                setKeyboardVisible(activity, view.findViewById(ViewIds.searchActionsEditText), false)
            }
            setOnEditorActionListener(ImeActionListener.IME_DONE_LISTENER)

            // setup search on field for all, completed, and incomplete items
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                }

                override fun beforeTextChanged(query: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Non-empty text sends the query, then the saved filter, and hides the
                // instructions after the default 300 ms. Empty or null text sends NONE and shows
                // them after 500 ms. Example: deleting the last character of "a" leaves "", so
                // NONE is sent.
                override fun onTextChanged(query: CharSequence?, start: Int, before: Int, count: Int) {

                    query?.toString()?.let {
                        if (it.isNotEmpty()) {
                            // pass the query on to the search
                            emitQuery(it)
                            // Typing "ab" with INCOMPLETE selected sends "a", INCOMPLETE, "ab",
                            // INCOMPLETE in that order.
                            emitFilter(filter)
                            // hide the instructions
                            delayInstructionsVisibility(View.INVISIBLE)
                        } else {
                            emitFilter(FilterType.NONE)
                            // Delayed posts are never cancelled. So typing "a" and deleting it
                            // quickly runs both the 300 ms hide and this 500 ms show, and the show
                            // lands last.
                            delayInstructionsVisibility(View.VISIBLE, 500)
                        }
                    } ?: kotlin.run {
                        emitFilter(FilterType.NONE)
                        delayInstructionsVisibility(View.VISIBLE, 500)
                    }

                }
            })
            // ARGB colors: the hint is white with alpha 0x88, and the text is opaque white.
            setHintTextColor(Color.parseColor("#88FFFFFF"))
            setTextColor(Color.parseColor("#FFFFFF"))
        }

        // Each of the three parent handlers sets `filter`, selects only its own button and
        // re-sends the filter when the field has text. With an empty field, the new filter waits
        // for the next text change.
        view.findViewById<FrameLayout>(ViewIds.filterButtonCompletedParent).setOnClickListener {

            view.findViewById<TextView>(ViewIds.filterButtonCompleted).apply {
                filter = FilterType.COMPLETED
                applyFilterButtonStyle(this, true)
            }

            view.findViewById<TextView>(ViewIds.filterButtonAll).apply {
                applyFilterButtonStyle(this, false)
            }

            view.findViewById<TextView>(ViewIds.filterButtonIncomplete).apply {
                applyFilterButtonStyle(this, false)
            }

            // re-run the search with the new filter when there is a query
            view.findViewById<KeyboardEditText>(ViewIds.searchActionsEditText).apply {
                // A null Editable compares as false, so nothing is sent.
                if (text?.isNotEmpty() == true) {
                    emitFilter(FilterType.COMPLETED)
                }
            }
        }

        // Same steps as the Completed handler, with ALL selected.
        view.findViewById<FrameLayout>(ViewIds.filterButtonAllParent).setOnClickListener {

            view.findViewById<TextView>(ViewIds.filterButtonCompleted).apply {
                filter = FilterType.ALL
                applyFilterButtonStyle(this, false)
            }

            view.findViewById<TextView>(ViewIds.filterButtonAll).apply {
                applyFilterButtonStyle(this, true)
            }

            view.findViewById<TextView>(ViewIds.filterButtonIncomplete).apply {
                applyFilterButtonStyle(this, false)
            }

            // re-run the search with the new filter when there is a query
            view.findViewById<KeyboardEditText>(ViewIds.searchActionsEditText).apply {
                if (text?.isNotEmpty() == true) {
                    emitFilter(FilterType.ALL)
                }
            }
        }

        // Same steps as the Completed handler, with INCOMPLETE selected.
        view.findViewById<FrameLayout>(ViewIds.filterButtonIncompleteParent).setOnClickListener {

            view.findViewById<TextView>(ViewIds.filterButtonCompleted).apply {
                filter = FilterType.INCOMPLETE
                applyFilterButtonStyle(this, false)
            }

            view.findViewById<TextView>(ViewIds.filterButtonAll).apply {
                applyFilterButtonStyle(this, false)
            }

            view.findViewById<TextView>(ViewIds.filterButtonIncomplete).apply {
                applyFilterButtonStyle(this, true)
            }

            // re-run the search with the new filter when there is a query
            view.findViewById<KeyboardEditText>(ViewIds.searchActionsEditText).apply {
                if (text?.isNotEmpty() == true) {
                    emitFilter(FilterType.INCOMPLETE)
                }

            }
        }

        // Initial styling marks All as selected, matching the starting value of `filter`.
        view.findViewById<TextView>(ViewIds.filterButtonCompleted).apply {
            applyFilterButtonStyle(this, false)
        }
        view.findViewById<TextView>(ViewIds.filterButtonAll).apply {
            applyFilterButtonStyle(this, true)
        }
        view.findViewById<TextView>(ViewIds.filterButtonIncomplete).apply {
            applyFilterButtonStyle(this, false)
        }

        // setup the default list of all items
        emitFilter(FilterType.ALL)

        // Runs only if the list already has an adapter here; an adapter set later gets no
        // observer.
        view.findViewById<RecyclerView>(ViewIds.list).adapter?.apply {

            // scroll back to the top when the adapter reports a non-empty range
            this.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    super.onItemRangeInserted(positionStart, itemCount)
                    // Zero-item inserts are ignored. Only a RollingLayoutManager is scrolled;
                    // other managers stay put. Example: inserting 5 items at position 3 jumps the
                    // list to position 0.
                    if (itemCount > 0 && view.findViewById<RecyclerView>(ViewIds.list) != null) {
                        (view.findViewById<RecyclerView>(ViewIds.list).layoutManager as? RollingLayoutManager)?.apply {
                            scrollToPosition(0)
                        }
                    }
                }
            })
        }

        // show the action bar only while the result list is empty
        view.findViewById<RecyclerView>(ViewIds.list)?.adapter?.apply {
            (this as? ActionListAdapter)?.apply {

                // Registered only when the adapter is an ActionListAdapter.
                addListener(object : ActionListAdapter.ActionListAdapterListener {
                    override fun onListChanged() {
                    }

                    // Reads itemCount from the adapter again instead of using result. A count of 0
                    // shows the bar; any other count hides it.
                    override fun onListChanged(result: Int) {
                        if (view.findViewById<RecyclerView>(ViewIds.list)?.adapter?.itemCount == 0) {
                            // no data: show the action bar
                            animateActionBarVisibility(View.VISIBLE)
                        } else {
                            // there is data: hide the action bar
                            animateActionBarVisibility(View.INVISIBLE)
                        }
                    }
                })
            }
        }

        // show the action bar
        animateActionBarVisibility(View.VISIBLE)

        // set up the card selector
        view.findViewById<SearchListCardView>(ViewIds.card).apply {
            // Items without an action are ignored; the others go to the host together with the
            // clicked list view.
            onItemClickListener = { actionListView, item ->
                item.action?.also {
                    listener?.onActionSelected(actionListView, it)
                }
            }

            // The swiped item goes straight to the host.
            onScheduleSwipedListener = {
                listener?.onScheduleSwiped(it)
            }
        }

        // Set up the guideline animator

        val keyboardObserver = KeyboardObserver(activity!!)

        // subscribeOn only moves the subscribe step to the main thread; it does not choose the
        // thread that calls ScrollOffsetConsumer.
        keyboardObserver.keyboardHeightRatio.subscribeOn(AndroidSchedulers.mainThread()).subscribe(ScrollOffsetConsumer(this)).also {
            disposables?.add(it)
        }

    }

    override fun getTitle(): String = ""

    /**
     * Back taps are debounced, paired with the keyboard state and turned into a tap sound plus a
     * back press.
     */
    override fun setupBackButton(view: View) {

        view.findViewById<ImageView>(R.id.settingsBackButton)?.apply {

            val backClick = RxView.clicks(this)
            // Bursts of taps collapse into one event, 100 ms after the last tap, on the main
            // thread. Example: taps at 0 and 60 ms give one event at 160 ms.
            val debouncedBackClicks = backClick
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .debounce(100, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())

            // A separate observer from the one made in onViewCreated.
            val keyboardObserver = KeyboardObserver(activity!!)

            // withLatestFrom drops clicks until keyboardState has emitted at least once.
            debouncedBackClicks.withLatestFrom(keyboardObserver.keyboardState)
                    .subscribe {
                        if (it.second == KeyboardState.OPEN) {
                            // hide keyboard
                            setKeyboardVisible(activity, view.findViewById(ViewIds.searchActionsEditText), false)
                            // Handler() binds to the current thread's looper, which is main here
                            // because debounce emits on the main scheduler. The sound and back
                            // press wait 350 ms after the hide request.
                            Handler().postDelayed({
                                SoundPlayer.playSound(SoundEffect.ButtonTap)
                                activity?.onBackPressed()
                            }, 350)
                        } else {
                            SoundPlayer.playSound(SoundEffect.ButtonTap)
                            activity?.onBackPressed()
                        }

                    }.also {
                        disposables?.add(it)
                    }
        }
    }

    /**
     * Looks up the instructions view only when the post fires, so a destroyed view is skipped.
     * Posts are never cancelled; when several are pending, the one that fires last sets the final
     * visibility.
     */
    private fun delayInstructionsVisibility(visibility: Int, delay: Long = 300) {
        Handler().postDelayed({
            activity?.runOnUiThread {
                view?.findViewById<TextView>(ViewIds.searchInstructions)?.apply {
                    this.visibility = visibility
                }
            }
        }, delay)
    }

    /**
     * Builds a new background per call. mutate() gives this button its own drawable state, so
     * setColor does not recolor other users of the resource. Selected buttons get opaque black;
     * the others get fully transparent. A drawable that is not a GradientDrawable is set
     * unchanged.
     */
    private fun applyFilterButtonStyle(view: TextView, isSelected: Boolean) {
        // get border drawable from the context
        val border = ContextCompat.getDrawable(context!!, R.drawable.reminder_period_day_background)?.mutate()

        // Selected buttons get a black fill, the others a transparent one
        border?.apply {
            (border as? GradientDrawable)?.setColor(if (isSelected) {
                Color.parseColor("#000000")
            } else {
                Color.parseColor("#00000000")
            })
        }

        // A null drawable clears the background.
        view.background = border
    }

    /**
     * Implemented by the host context; onAttach keeps it only when the context is this type.
     */
    interface SearchListener {
        fun onActionSelected(view: ActionListView, action: Action)
        fun onScheduleSwiped(item: ListItem)
    }

    /**
     * Open so subclasses can replace it. After 300 ms it focuses the field and shows the keyboard.
     * If itemCount is 0 or there is no adapter, it also shows the action bar.
     */
    protected open fun focusSearchFieldAfterDelay() {
        // The 300 ms post is not cancelled on pause, so it can fire after the fragment has left.
        Handler().postDelayed({

            // the view may already be gone when the delay ends
            val root = view ?: return@postDelayed

            // focus the field and show keyboard

            setKeyboardVisible(activity, root.findViewById(ViewIds.searchActionsEditText), true)

            // A missing adapter counts as 0, so the bar is shown.
            val size = root.findViewById<RecyclerView>(ViewIds.list).adapter?.itemCount ?: 0
            if (size == 0) {
                animateActionBarVisibility(View.VISIBLE)
            }
        }, 300)
    }

    /**
     * Fades alpha over 100 ms and sets visibility only when the fade ends. view!! needs the
     * fragment view at the start; a view destroyed during the fade is left alone at its end.
     */
    private fun animateActionBarVisibility(visibility: Int) {
        // runOnUiThread runs the block at once when already on the UI thread, otherwise it posts
        // it.
        activity?.runOnUiThread {

            val alpha: Float = if (visibility == View.VISIBLE) {
                1f
            } else {
                0f
            }

            // Visibility changes only in onAnimationEnd, so a hiding bar fades while still
            // VISIBLE. OvershootInterpolator makes alpha pass its end value before settling.
            view!!.findViewById<View>(ViewIds.actionBar).apply {
                this.animate().alpha(alpha)
                        .setDuration(100)
                        .setInterpolator(OvershootInterpolator(1.1f))
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                super.onAnimationEnd(animation)
                                // Reads the fragment's view again at the end, so a view destroyed
                                // mid-fade is skipped.
                                view?.findViewById<View>(ViewIds.actionBar)?.apply {
                                    this.visibility = visibility
                                }
                            }
                        })
            }
        }
    }
}

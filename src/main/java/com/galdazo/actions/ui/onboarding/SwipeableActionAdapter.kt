/*
 * A RecyclerView adapter for the onboarding list that inflates section headings, events and action
 * rows, and adds a swipe gesture with custom enter and exit animations. When the adapter is
 * attached, it installs an ItemTouchHelper driven by SwipeCallback (only if swipeable), plus
 * ItemAnimator, and then hands the view to the base adapter's setupRecyclerView. While a finger is
 * down, SwipeCallback keeps the last resolved SwipeDirection and a single spring animator. When
 * the spring settles after a left swipe, the next onboarding page is pushed to
 * OnboardingAuth.pagePublisher. Non-swipeable rows use SwipeItemViewHolder, which hides the swipe
 * icons and can play a timed scale, alpha and overlay entrance animation.
 */
package com.galdazo.actions.ui.onboarding

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.DEFAULT_THEME
import com.galdazo.actions.release.R
import com.galdazo.actions.sync.ThemePreferences
import com.galdazo.actions.ui.list.ActionListAdapter
import com.galdazo.actions.ui.list.ActionListAdapter.SwipeViewHolder
import com.galdazo.actions.ui.list.ListItem
import com.galdazo.actions.ui.list.ListItemType
import com.galdazo.actions.ui.list.ListItemsDiff
import com.galdazo.actions.ui.list.MoveEvent
import com.galdazo.actions.ui.list.createSpringAnimation
import com.galdazo.actions.ui.list.SwipeDirection
import com.galdazo.actions.ui.list.SwipeDirection.SwipeActionLeft
import com.galdazo.actions.ui.list.SwipeDirection.SwipeActionNone
import com.galdazo.actions.ui.list.SwipeDirection.SwipeActionRight
import com.galdazo.actions.ui.list.SwipeEvent
import io.reactivex.Flowable

/**
 * The swipeable flag decides both whether a touch helper is installed and which holder class
 * action rows get; the other four arguments pass straight to ActionListAdapter.
 */
class SwipeableActionAdapter(private val swipeable: Boolean,
                             diffOnceAndStream: (List<ListItem>) -> Flowable<ListItemsDiff>,
                             persistMove: (MoveEvent) -> Action?, swipeAction: (SwipeEvent) -> Unit,
                             isMasterList: Boolean):
        ActionListAdapter(diffOnceAndStream, persistMove, swipeAction, isMasterList) {

    /**
     * The touch helper must be created and attached before setupRecyclerView runs, and the item
     * animator is replaced whether or not swiping is enabled.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        if (swipeable) {
            // Stored in the inherited itemTouchHelper field because SwipeCallback later detaches
            // and reattaches this same instance after each spring-back.
            itemTouchHelper = ItemTouchHelper(SwipeCallback())
            itemTouchHelper.attachToRecyclerView(recyclerView)
        }
        recyclerView.itemAnimator = ItemAnimator()
        setupRecyclerView(recyclerView)
    }

    /**
     * View types are matched by ListItemType ordinal; any type that is not a section heading or an
     * event, including TITLE, gets the list_item layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            ListItemType.SECTION_HEADING.ordinal -> {
                val view = inflater.inflate(R.layout.list_section_header_item, parent, false)
                SectionViewHolder(view, ListItemType.SECTION_HEADING)
            }

            ListItemType.EVENT.ordinal -> {
                val view = inflater.inflate(R.layout.list_item_event, parent, false)
                EventViewHolder(view, ListItemType.EVENT)
            }

            else -> {
                // Since swipeable is a non-null Boolean, true yields a SwipeViewHolder and false a
                // SwipeItemViewHolder.
                when {
                    swipeable == true -> {
                        val view = inflater.inflate(R.layout.list_item, parent, false)
                        SwipeViewHolder(view)
                    }
                    swipeable == false -> {
                        val view = inflater.inflate(R.layout.list_item, parent, false)
                        SwipeItemViewHolder(view)
                    }
                    else -> {
                        val view = inflater.inflate(R.layout.list_item, parent, false)
                        SwipeViewHolder(view)
                    }
                }
            }
        }
    }

    /**
     * Each branch calls bind on its own holder type; SwipeItemViewHolder overrides bind, so its
     * own content and icon binding runs instead of the base one.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SectionViewHolder -> {
                holder.bind(items.get(position))
            }

            is EventViewHolder -> {
                holder.bind(items.get(position))
            }

            is SwipeItemViewHolder -> {
                holder.bind(items.get(position))
            }

            is SwipeViewHolder -> {
                holder.bind(items.get(position))
            }
        }
    }

    /**
     * Gives every inner holder a named rootView, which EventViewHolder uses as the whole-row click
     * target.
     */
    open inner class BaseViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView)

    /**
     * The type only picks the title font at construction; this adapter builds it only with
     * SECTION_HEADING, so roboto_medium is what applies here.
     */
    inner class SectionViewHolder(view: View, private val type: ListItemType) :
            BaseViewHolder(view) {

        private val titleView: TextView = view.findViewById(R.id.title)
        private val subtitleView: TextView = view.findViewById(R.id.subtitle)

        init {
            if (type == ListItemType.TITLE) {
                titleView.typeface = ResourcesCompat.getFont(titleView.context, R.font.roboto_bold)
            }
            if (type == ListItemType.SECTION_HEADING) {
                titleView.typeface = ResourcesCompat.getFont(titleView.context, R.font.roboto_medium)
            }
        }

        fun bind(item: ListItem) {
            // The elvis covers both a null defaultTheme and a name that ThemePreferences cannot
            // resolve, so the DEFAULT_THEME colours are used in either case.
            val theme = item.defaultTheme?.let { ThemePreferences.getThemeByName(it) } ?: DEFAULT_THEME
            titleView.text = item.title
            subtitleView.text = item.subtitle

            // One listener is shared by title and subtitle, so a tap on either reports the same
            // item; if no itemEventListener is set, the tap does nothing.
            val onClickListener = View.OnClickListener {
                this@SwipeableActionAdapter.itemEventListener?.onItemClicked(item)
            }

            titleView.setTextColor(theme.textColor)
            subtitleView.setTextColor(theme.textColor)
            titleView.setOnClickListener(onClickListener)
            subtitleView.setOnClickListener(onClickListener)

            // Only the two text views get click listeners, and their system click sound is turned
            // off.
            titleView.isSoundEffectsEnabled = false
            subtitleView.isSoundEffectsEnabled = false
        }
    }


    /**
     * The type argument is accepted but never read; every event row has the same layout and fonts.
     */
    inner class EventViewHolder(view: View, type: ListItemType) :
            BaseViewHolder(view) {

        private val timeView: TextView = view.findViewById(R.id.eventTime)
        private val indicatorView: ImageView = view.findViewById(R.id.eventIndicator)
        private val titleView: TextView = view.findViewById(R.id.eventTitle)

        fun bind(item: ListItem) {
            val theme = item.defaultTheme?.let { ThemePreferences.getThemeByName(it) } ?: DEFAULT_THEME

            // The subtitle field holds the time text and the title field the event name.
            timeView.text = item.subtitle
            titleView.text = item.title

            timeView.setTextColor(theme.textColor)
            titleView.setTextColor(theme.textColor)

            // mutate() gives this row its own drawable state, so the tint does not carry over to
            // other views inflated from the same resource. Events without a colour, or rows with
            // no event, get Color.BLUE.
            indicatorView.drawable.mutate().setTint(item.event?.eventColor ?: Color.BLUE)

            // The listener covers the whole row but reports only when item.event is non-null, so
            // an event row without an event ignores taps.
            rootView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    item.event?.let { this@SwipeableActionAdapter.itemEventListener?.onEventClicked(it) }
                }
            })
        }


    }

    /**
     * A non-swipeable action row: it keeps SwipeViewHolder's views but hides both swipe icons.
     */
    inner class SwipeItemViewHolder(view: View) : SwipeViewHolder(view) {
        /**
         * Replaced on every playEntranceAnimation call, so cancelAnimation only reaches the most
         * recently started set.
         */
        private var animatorSet = AnimatorSet()

        init {
            backgroundIcon.visibility = View.GONE
            swipeIcon.visibility = View.GONE
        }

        fun cancelAnimation() {
            if (animatorSet.isRunning) {
                animatorSet.cancel()
            }
        }

        /**
         * All animators share one duration (1200 ms unless given) and the same startDelay so they
         * stay in step; the overlay runs only when animateOverlay is true.
         */
        fun playEntranceAnimation(scaleStart: Float = 1f, scaleEnd: Float = 1f, alphaStart: Float = 1f,
                                  alphaEnd: Float = 1f, animateOverlay: Boolean = false,
                                  overlayAlphaStart: Float = 1f,
                                  overlayAlphaEnd: Float = 1f, startDelay: Long = 0L, duration: Long = 1200L) {
            val alphaAnimator = ValueAnimator.ofFloat(alphaStart, alphaEnd)

            // The pressed state is cleared so a held highlight does not remain over the animated
            // row; the later repeats of this line have no further effect.
            contentView.isPressed = false

            alphaAnimator.duration = duration
            alphaAnimator.startDelay = startDelay
            // Alpha is written to contentView alone, leaving overlayView under the control of its
            // own animator.
            alphaAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val alpha = animation.animatedValue as Float
                    contentView.alpha = alpha
                }
            })
            alphaAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {}
                override fun onAnimationRepeat(animation: Animator?) {}
                // If cancelled, the row snaps to scale 1 and alpha 1, the defaults of
                // setScaleAndAlpha, so a stopped entrance never leaves it half faded or shrunk.
                override fun onAnimationCancel(animation: Animator?) {
                    setScaleAndAlpha()
                }
            })

            // This animator is always built but joins the set only when animateOverlay is true, so
            // its cancel listener fires only in that case.
            val overlayAnimator = ValueAnimator.ofFloat(overlayAlphaStart, overlayAlphaEnd)

            contentView.isPressed = false

            overlayAnimator.duration = duration
            overlayAnimator.startDelay = startDelay
            overlayAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val alpha = animation.animatedValue as Float
                    overlayView.alpha = alpha
                }
            })
            overlayAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {}
                override fun onAnimationRepeat(animation: Animator?) {}
                // setScaleAndAlpha does not touch overlayView, so after a cancel the overlay keeps
                // whatever alpha it last reached.
                override fun onAnimationCancel(animation: Animator?) {
                    setScaleAndAlpha()
                }
            })


            val scaleAnimator = ValueAnimator.ofFloat(scaleStart, scaleEnd)

            contentView.isPressed = false

            scaleAnimator.duration = duration
            scaleAnimator.startDelay = startDelay
            scaleAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val scale = animation.animatedValue as Float

                    // pivot mode 0: bottom, 1: middle, 2: top
                    when (this@SwipeItemViewHolder.pivotMode) {

                        2 -> contentView.pivotY = 0f
                        1 -> contentView.pivotY = contentView.height.toFloat() / 2
                        0 -> contentView.pivotY = contentView.height.toFloat()
                    }

                    // X and Y take the same value, so the row scales uniformly about the chosen
                    // vertical pivot.
                    contentView.scaleX = scale
                    contentView.scaleY = scale
                }
            })
            scaleAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {

                }

                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationCancel(animation: Animator?) {
                    setScaleAndAlpha()
                }
            })


            // A fresh set is needed each time; the animators above belong only to this call.
            animatorSet = AnimatorSet()

            if (animateOverlay) {
                animatorSet.playTogether(scaleAnimator, alphaAnimator, overlayAnimator)
            } else {
                animatorSet.playTogether(scaleAnimator, alphaAnimator)
            }
            animatorSet.start()
        }

        /**
         * Skips the base bind and binds only content and icons.
         */
        override fun bind(item: ListItem) {
            bindContent(item)
            bindIcons(item)
        }

        /**
         * Also used as the cancel handler; with no arguments it restores full size and full
         * opacity.
         */
        fun setScaleAndAlpha(scale: Float = 1f, alpha: Float = 1f) {
            contentView.scaleX = scale
            contentView.scaleY = scale
            contentView.alpha = alpha
        }
    }

    /**
     * Action and empty rows get their own slide animations for insert and remove; any other
     * holder, or a null one, falls back to DefaultItemAnimator.
     */
    class ItemAnimator : DefaultItemAnimator() {

        override fun animateAdd(holder: RecyclerView.ViewHolder?): Boolean {

            if (holder != null) {
                when {
                    (holder is ActionListAdapter.ActionViewHolder) -> {
                        // The row starts as far above the top as its y is below it and drops back
                        // to y. For example, y = 150 starts at -300 and falls to 150 after a 1000
                        // ms delay, over 1500 ms. A row at y = 0 does not move.
                        val animator = ValueAnimator.ofFloat(-2 * holder.itemView.y, holder.itemView.y)
                        animator.startDelay = 1000
                        animator.duration = 1500

                        // A tension of 0.5 gives the drop a slight overshoot past its final y
                        // before it settles.
                        animator.interpolator = OvershootInterpolator(0.5f)

                        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                            override fun onAnimationUpdate(animation: ValueAnimator) {
                                val y = animation.animatedValue as Float
                                holder.itemView.y = y
                            }
                        })
                        // dispatchAddFinished is called only when the animator ends, which lets
                        // the RecyclerView finish the add and recycle the holder properly.
                        animator.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                dispatchAddFinished(holder)
                            }
                        })
                        animator.start()
                        // Returning true here skips DefaultItemAnimator's own add handling for
                        // this holder.
                        return true
                    }

                    (holder is ActionListAdapter.EmptyViewHolder) -> {
                        // Same slide-in as for action rows, so the empty placeholder enters the
                        // same way.
                        val animator = ValueAnimator.ofFloat(-2 * holder.itemView.y, holder.itemView.y)
                        animator.startDelay = 1000
                        animator.duration = 1500
                        animator.interpolator = OvershootInterpolator(0.5f)

                        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                            override fun onAnimationUpdate(animation: ValueAnimator) {
                                val y = animation.animatedValue as Float
                                holder.itemView.y = y
                            }
                        })
                        animator.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                dispatchAddFinished(holder)
                            }
                        })
                        animator.start()
                        return true

                    }
                }
            }
            return super.animateAdd(holder)
        }

        /**
         * Removals play in reverse and faster: 500 ms with no delay.
         */
        override fun animateRemove(holder: RecyclerView.ViewHolder?): Boolean {
            if (holder != null) {
                when {
                    (holder is ActionListAdapter.ActionViewHolder) -> {
                        // Moves from y to -2y, so a row at y = 150 ends at -300, above the list; a
                        // row at y = 0 stays in place.
                        val animator = ValueAnimator.ofFloat(holder.itemView.y, -2 * holder.itemView.y)
                        animator.duration = 500

                        animator.interpolator = OvershootInterpolator(0.5f)

                        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                            override fun onAnimationUpdate(animation: ValueAnimator) {
                                val y = animation.animatedValue as Float
                                holder.itemView.y = y
                            }
                        })
                        animator.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                // Setting y changes translationY, so it is zeroed before
                                // dispatchRemoveFinished; otherwise a recycled holder would
                                // reappear shifted.
                                holder.itemView.translationY = 0f
                                dispatchRemoveFinished(holder)
                            }
                        })
                        animator.start()
                        return true
                    }

                    (holder is ActionListAdapter.EmptyViewHolder) -> {
                        // The empty placeholder leaves the same way action rows do.
                        val animator = ValueAnimator.ofFloat(holder.itemView.y, -2 * holder.itemView.y)
                        animator.duration = 500

                        animator.interpolator = OvershootInterpolator(0.5f)

                        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                            override fun onAnimationUpdate(animation: ValueAnimator) {
                                val y = animation.animatedValue as Float
                                holder.itemView.y = y
                            }
                        })
                        animator.addListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                holder.itemView.translationY = 0f
                                dispatchRemoveFinished(holder)
                            }
                        })
                        animator.start()
                        return true
                    }
                }
            }
            return super.animateRemove(holder)

        }
    }


    /**
     * Turns swipes into an icon-driven gesture instead of dismissing the row: the content follows
     * the finger and then springs back instead of being removed.
     */
    inner class SwipeCallback : ItemTouchHelper.Callback() {

        private val logTag = "DEBUGGING SWIPE"
        /**
         * Non-null from the first spring-back until the next active swipe frame; the null check in
         * animateSwipeEnd keeps repeated draw calls from starting more than one spring.
         */
        private var swipeAnimator: SpringAnimation? = null
        /**
         * The direction last resolved during the drag; it is read when the finger lifts and in
         * onSwiped to decide whether the swipe counts.
         */
        private var lastAction: SwipeDirection? = null

        /**
         * Icon width plus its left and right margins. For example, 48 + 16 + 16 gives 80 px.
         */
        private fun getSwipeWidth(holder: SwipeViewHolder): Int {
            val iconParams = holder.swipeIcon.layoutParams as ViewGroup.MarginLayoutParams
            val iconSize = holder.swipeIcon.width +
                    iconParams.leftMargin + iconParams.rightMargin
            return iconSize

        }

        /**
         * Moves the content by dX, sets the press-progress feedback for small drags, and pushes
         * both icons outward once the drag passes the icon's full width.
         */
        private fun applySwipeOffset(holder: SwipeViewHolder, dX: Float) {

            val tapThreshold = getScaledThreshold(0.3f)
            val swipeWidth = getSwipeWidth(holder)

            holder.contentView.translationX = dX
            holder.swipeIcon.alpha = 1f

            if (Math.abs(dX) < tapThreshold) {

                // Maps 0 to tapThreshold onto 0.2 to 1.0. For example, with density 3 the
                // threshold is 0.9 px, and dX = 0.45 gives 0.5 * 0.8 + 0.2 = 0.6. At or above the
                // threshold, progress keeps its last value.
                val tappingProgress = Math.abs(dX) / tapThreshold * 0.8f + 0.2f
                holder.setSwipeProgress(tappingProgress)
            }

            if (Math.abs(dX) > swipeWidth) {

                // Only the distance beyond the icon width is applied, signed to match the drag.
                // With width 80, dX = 100 gives 20 and dX = -100 gives -20.
                val offset = (if (dX > 0) {
                    dX - swipeWidth
                } else {
                    dX + swipeWidth
                })
                holder.backgroundIcon.translationX = offset
                holder.swipeIcon.translationX = offset
            }
        }

        /**
         * Only None and Left have icons; Right only logs an error and leaves the current icon in
         * place.
         */
        private fun changeIcons(holder: SwipeViewHolder, action: SwipeDirection) {

            when (action) {

                SwipeActionNone -> {
                    holder.swipeIcon.setImageResource(R.drawable.slide_icon_tick_off)
                }

                SwipeActionLeft -> {
                    holder.swipeIcon.setImageResource(R.drawable.slide_complete)
                }
                else -> {
                    Log.e(logTag, " : changeIcons: INVALID ACTION: " + action.toString())
                }
            }
        }

        /**
         * The action is captured when the spring is created, so the end listener uses the
         * direction as it stood at release.
         */
        private fun animateSwipeEnd(action: SwipeDirection?, holder: SwipeViewHolder,
                                    recyclerView: RecyclerView) {

            if (swipeAnimator == null) {
                swipeAnimator = createSpringAnimation(holder.contentView,
                        0f, 0.75f, 200f).apply {
                    addEndListener(object : DynamicAnimation.OnAnimationEndListener {
                        override fun onAnimationEnd(animation: DynamicAnimation<out DynamicAnimation<*>>?, canceled: Boolean, value: Float, velocity: Float) {
                            // detach and re-attach the item touch helper
                            itemTouchHelper.attachToRecyclerView(null)
                            itemTouchHelper.attachToRecyclerView(recyclerView)

                            // reset the icon positions after the animation
                            resetItemViews(holder)

                            // Only a left swipe moves onboarding forward: START_TRIAL if the
                            // fresh-data flag is set, THANK_YOU otherwise. A right swipe only
                            // springs back.
                            if (action == SwipeActionLeft) {
                                val item = if (OnboardingContent.isFreshDataFlag(recyclerView.context)) {
                                    OnboardingStep.START_TRIAL
                                } else {
                                    OnboardingStep.THANK_YOU
                                }
                                OnboardingAuth.pagePublisher.onNext(item)
                            }

                        }
                    })
                    start()
                }
            }
        }

        /**
         * Puts both icons back at their rest position, 0.2 scale and full opacity, which is also
         * how a new drag starts out.
         */
        private fun resetItemViews(holder: SwipeViewHolder) {
            listOf(holder.backgroundIcon, holder.swipeIcon).forEach {
                it.translationX = 0f
                it.scaleX = 0.2f
                it.scaleY = 0.2f
                it.alpha = 1f
            }
        }

        /**
         * Turns the given factor into pixels using the display density.
         */
        private fun getScaledThreshold(threshold: Float) = threshold * density

        /**
         * Dropping the reference is what allows animateSwipeEnd to build a new spring.
         */
        private fun clearAnimator() {
            swipeAnimator = null
        }

        /**
         * A swipe that passes getSwipeThreshold still does not remove the item. The content is set
         * back to offset 0 and then springs only if the drag had resolved to Left or Right;
         * otherwise an error is logged.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            when (viewHolder) {
                is SwipeViewHolder -> {
                    // An offset of 0 puts the content back and sets progress to 0.2, but leaves
                    // the icons' translation as it was, because 0 is never above the swipe width.
                    applySwipeOffset(viewHolder, 0f)
                    when (lastAction) {
                        SwipeActionLeft, SwipeActionRight -> {
                            this@SwipeableActionAdapter.recyclerView?.let {
                                animateSwipeEnd(lastAction, viewHolder, it)
                            }
                        }
                        else -> {
                            Log.e(logTag, " : INVALID DIRECTION: " + direction.toString())
                        }
                    }
                }
            }
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder): Boolean {
            //not used, as the drag flags in getMovementFlags are 0
            return true
        }

        /**
         * Both swipe directions are allowed and dragging is disabled, which is why onMove is never
         * acted on.
         */
        override fun getMovementFlags(recyclerView: RecyclerView,
                                      viewHolder: RecyclerView.ViewHolder): Int {
            //only swipe, no drag and drop
            return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.START or ItemTouchHelper.END)
        }

        /**
         * The row counts as swiped once it has moved 30 percent of its width.
         */
        override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float {
            return 0.3f
        }

        /**
         * Called on every frame of a swipe. While the finger is down, the row follows it; after
         * release, a single spring-back is started.
         */
        override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                 dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            // custom swipe function

            when {
                actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder is SwipeViewHolder -> {

                    if (isCurrentlyActive) {
                        // A new touch clears any earlier spring, so releasing this drag can start
                        // a fresh one.
                        clearAnimator()

                        applySwipeOffset(viewHolder, dX)

                        // The two thresholds are 0.3 and 0.6 times density in pixels; the resolved
                        // direction drives both the icon and what happens on release.
                        val action = SwipeDirection.SwipeActionResolver.resolve(dX,
                                getScaledThreshold(0.3f), getScaledThreshold(0.6f), false)

                        // early return if action hasn't changed
                        if (action == lastAction) return

                        changeIcons(viewHolder, action)
                        lastAction = action

                    } else {
                        // animate back to original state
                        animateSwipeEnd(lastAction, viewHolder, recyclerView)
                    }
                }
                else -> {

                    // Any other state, or a row that is not a SwipeViewHolder, gets default
                    // drawing. Its icons are then reset, and animatorFactory is started with 1f
                    // and 0f when present.
                    super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

                    // reset item views to original positions and alpha
                    (viewHolder as? SwipeViewHolder)?.let { resetItemViews(it) }

                    (viewHolder as? SwipeViewHolder)?.animatorFactory
                            ?.invoke(1f, 0f)?.start()
                }
            }
        }
    }
}

/*
 * A round undo button that appears when a deletion is announced on a shared subject and draws a
 * ring that shrinks over ten seconds. setUndoListener stores the subject and subscribes to it.
 * DELETION plays the show animation, which ends by starting the countdown, while UNDO and FINALISE
 * play the hide animation, which cancels the countdown and hides the view. A tap pauses the
 * countdown and posts UNDO, and a countdown that runs out posts FINALISE. The button therefore
 * both emits to the subject and reacts to it. onDraw paints the ring from sweepAngle, which the
 * countdown animator updates.
 */
package com.galdazo.actions.ui.views

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galdazo.actions.model.Action
import com.galdazo.actions.model.DEFAULT_THEME
import com.galdazo.actions.ViewIds
import com.galdazo.actions.release.R
import com.galdazo.actions.util.SoundEffect
import com.galdazo.actions.util.SoundPlayer
import io.reactivex.Maybe
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.PublishSubject

class UndoButton : ConstraintLayout {

    /**
     * Shared with whatever posts deletions; this view both emits UNDO and FINALISE into it and
     * reacts to each event it carries.
     */
    private var undoSubject : PublishSubject<Pair<ActionType, Maybe<Action>>>? = null
    private var uiColor = DEFAULT_THEME.uiColor
    private var backgroundColor = DEFAULT_THEME.backgroundColor
    /**
     * Reused by onDraw on every frame to receive the canvas clip bounds.
     */
    private val clipBounds = Rect()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Degrees of ring still drawn: 360 is a full ring and 0 is none; it is reset on each show.
     */
    private var sweepAngle = 360f
    /**
     * The current countdown, if any; startSpin replaces it and the end of the hide animation
     * cancels it.
     */
    private var spinAnimator : ValueAnimator? = null
    private val disposables = CompositeDisposable()

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    private fun animateHide () {
        // Shrinks to a tenth of full size while turning a quarter turn back, over 250 ms.
        val xAnimation = ValueAnimator.ofFloat(1f, 0.1f).apply {
            duration = 250L
            addUpdateListener {
                scaleX = it.animatedValue as Float
                scaleY = it.animatedValue as Float
            }
        }

        val rotationAnimation = ValueAnimator.ofFloat(0f, -90f).apply {
            duration = 250L
            addUpdateListener {
                rotation = it.animatedValue as Float
            }
        }

        AnimatorSet().apply {
            playTogether(xAnimation, rotationAnimation)
            interpolator = AccelerateInterpolator()
            // The view is hidden and the countdown dropped only when the shrink ends, so a hide
            // also stops a countdown that is paused or still running.
            addEndAction {
                visibility = View.INVISIBLE
                spinAnimator?.cancel()
                spinAnimator = null
            }
        }
                .start()
    }

    private fun animateShow () {
        // Resets the ring and the pose so each show starts from the same small, tilted state, even
        // if an earlier hide was cut short.
        sweepAngle = 360f
        scaleX = 0.1f
        scaleY = 0.1f
        rotation = 65f
        visibility = View.VISIBLE

        // The keyframes overshoot to 1.1 before settling at 1, and the rotation swings past zero
        // to -25 before landing at 0, which gives a bounce.
        val xAnimation = ValueAnimator.ofFloat(0.1f, 1.1f, 1f).apply {
            duration = 450L
            addUpdateListener {
                scaleX = it.animatedValue as Float
                scaleY = it.animatedValue as Float
            }
        }

        val rotationAnimation = ValueAnimator.ofFloat(65f, -25f, 0f).apply {
            duration = 450L
            addUpdateListener {
                rotation = it.animatedValue as Float
            }
        }

        AnimatorSet().apply {
            playTogether(xAnimation, rotationAnimation)
            interpolator = AccelerateDecelerateInterpolator()
            addEndAction {
                // The countdown begins only once the button has settled.
                startSpin()
            }
        }
                .start()
    }

    private fun finalise () {
        // FINALISE reaches this view's own subscriber through the shared subject, and that
        // subscriber hides the button.
        undoSubject?.onNext(Pair(ActionType.FINALISE, Maybe.empty()))
        spinAnimator = null
    }

    // Shrinks the ring over ten seconds; when it is gone the deletion is finalised
    private fun startSpin() {
        ValueAnimator().apply {
            setFloatValues(360f, 0f)
            duration = 10000L
            addUpdateListener {
                sweepAngle = it.animatedValue as Float
                invalidate()
                // On the last frame, at 10 s, the fraction is 1 and sweepAngle is 0, so the ring
                // is gone and FINALISE is posted.
                if (it.animatedFraction == 1f) {
                    finalise()
                }
            }
        }
                .also {
                    // Starts the new animator before cancelling the previous one, so a second show
                    // replaces the earlier countdown and the two never run together.
                    it.start()
                    spinAnimator?.cancel()
                    spinAnimator = it
                }
    }

    private fun onUndo () {
        // Pausing leaves the ring frozen while the hide animation plays; the hide's end action
        // then cancels the countdown.
        spinAnimator?.pause()
        undoSubject?.onNext(Pair(ActionType.UNDO, Maybe.empty()))
    }

    fun setColors (uiColor: Int, backgroundColor: Int) {
        this.uiColor = uiColor
        this.backgroundColor = backgroundColor

        // A thin stroke-only paint for the countdown ring drawn in onDraw.
        paint.apply {
            alpha = 153
            color = this@UndoButton.uiColor
            strokeWidth = 0.5f
            style = Paint.Style.STROKE
        }

        findViewById<ImageView>(ViewIds.undoImage).apply {
            setColorFilter(this@UndoButton.uiColor)
        }

        findViewById<ImageView>(ViewIds.undoImage).apply {
            background.setTint(this@UndoButton.backgroundColor)
        }

        invalidate()
    }

    fun init (context: Context, attrs : AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.view_undo_button, this, true)
        // A ViewGroup skips onDraw by default, so this call is needed for the ring to be painted.
        setWillNotDraw(false)
        setColors(uiColor, backgroundColor)

        // Hidden until a DELETION event arrives.
        visibility = View.INVISIBLE
        // The system click sound is turned off; the click handler plays its own sound.
        isSoundEffectsEnabled = false

        setOnClickListener {
            SoundPlayer.playSound(SoundEffect.GeneralListUndoTapped)
            onUndo()
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Insets the arc by 0.25 px, half the 0.5 px stroke, so the ring stays inside the clip; it
        // starts at 270°, the top, and sweeps clockwise by sweepAngle.
        canvas?.getClipBounds(clipBounds)
        canvas?.drawArc(clipBounds.left + 0.25f, clipBounds.top + 0.25f, clipBounds.right - 0.25f, clipBounds.bottom - 0.25f, 270f, sweepAngle, false, paint)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        invalidate()
    }

    /**
     * Each call adds another subscription to disposables. The subscriber sends DELETION to show
     * and UNDO or FINALISE to hide, and ignores other types.
     */
    fun setUndoListener (subject : PublishSubject<Pair<ActionType, Maybe<Action>>>?) {
        undoSubject = subject
        subject.let {
            it?.subscribe {
                        when (it.first) {
                            ActionType.DELETION -> {
                                animateShow()
                            }
                            ActionType.UNDO -> {
                                animateHide()
                            }
                            ActionType.FINALISE -> {
                                animateHide()
                            }
                            else -> { }
                        }
                    }
                    ?.addTo(disposables)
        }
    }
}

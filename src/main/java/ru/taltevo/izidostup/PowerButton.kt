/*
 * Draws a fixed-size round power button on a canvas, with its colours and animation chosen from
 * state. Setting state cancels any running animator and starts the one for the new state.
 * CONNECTING gets a 60° gold arc circling the ring, ON gets a fading halo growing outward, and OFF
 * and ERROR stay static. Each animator frame writes arcAngle or halo and invalidates, and onDraw
 * reads those fields along with the state-dependent colours. The paints are shared between draw
 * steps, so each step sets its own colour and width first.
 */
package ru.taltevo.izidostup

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Круглая кнопка питания: круг рисуется на канвасе, на нём —
 * штрих-иконка питания. Цвета и анимация (бегущая дуга или ореол)
 * берутся по состоянию.
 */
class PowerButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    enum class State { OFF, CONNECTING, ON, ERROR }

    var state: State = State.OFF
        set(value) {
            // Skipping an unchanged value keeps the running animation's phase, so setting ON twice
            // does not restart the halo.
            if (field == value) return
            field = value
            restartAnimations()
            invalidate()
        }

    /**
     * arcAngle is in degrees (0 to 360) and halo is a progress fraction (0 to 1), both written
     * only by the animators.
     */
    private var arcAngle = 0f
    private var halo = 0f
    private var arcAnimator: ValueAnimator? = null
    private var haloAnimator: ValueAnimator? = null

    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val signPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    private fun colour(id: Int): Int = context.getColor(id)

    private val ringColour: Int
        get() = when (state) {
            State.OFF -> colour(R.color.ring_off)
            State.CONNECTING -> withAlpha(colour(R.color.gold), 0.24f)
            State.ON -> colour(R.color.teal)
            State.ERROR -> withAlpha(colour(R.color.danger), 0.45f)
        }

    private val fillColour: Int
        get() = when (state) {
            State.OFF -> colour(R.color.surface)
            State.CONNECTING -> colour(R.color.tint_gold)
            State.ON -> colour(R.color.tint_teal)
            State.ERROR -> colour(R.color.tint_danger)
        }

    private val signColour: Int
        get() = when (state) {
            State.OFF -> colour(R.color.muted)
            State.CONNECTING -> colour(R.color.gold)
            State.ON -> colour(R.color.teal)
            State.ERROR -> colour(R.color.danger)
        }

    /**
     * The alpha of base is discarded and replaced; 0.24f gives (0.24 × 255).toInt() = 61.
     */
    private fun withAlpha(base: Int, alpha: Float): Int =
        Color.argb(
            (alpha * 255).toInt(),
            Color.red(base),
            Color.green(base),
            Color.blue(base),
        )

    /**
     * Both animators are cancelled first, so at most one runs and a stale listener cannot keep
     * invalidating after a state change.
     */
    private fun restartAnimations() {
        arcAnimator?.cancel()
        arcAnimator = null
        haloAnimator?.cancel()
        haloAnimator = null

        when (state) {
            State.CONNECTING -> {
                // One full revolution every 1150 ms at constant speed, repeated until cancelled.
                arcAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
                    duration = 1150
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    addUpdateListener {
                        arcAngle = it.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
            }

            State.ON -> {
                // No interpolator is set, so ValueAnimator's default accelerate-decelerate curve
                // shapes each 2800 ms pulse.
                haloAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 2800
                    repeatCount = ValueAnimator.INFINITE
                    addUpdateListener {
                        halo = it.animatedValue as Float
                        invalidate()
                    }
                    start()
                }
            }

            State.OFF, State.ERROR -> Unit
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops the update listeners from invalidating a view that is no longer
        // attached.
        arcAnimator?.cancel()
        haloAnimator?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure specs are ignored and the view is always square at 136 dp; at density 2 that
        // is 272 px.
        val size = (136 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        val density = resources.displayMetrics.density
        // A 2 dp inset keeps the 2 dp ring stroke, which is centred on the oval, inside the view.
        val inset = 2f * density
        val box = RectF(inset, inset, width - inset, height - inset)

        // Внешний ореол, расходящийся от круга.
        if (state == State.ON && halo > 0f) {
            val haloBox = RectF(box)
            // The halo grows by up to 22 percent of the radius; at halo 0.5 on a 268 px box that
            // is 0.5 × 0.22 × 134 ≈ 14.7 px per side.
            val grow = halo * 0.22f * box.width() / 2f
            haloBox.inset(-grow, -grow)
            // Opacity falls from 0.5 to 0 as the halo grows, so halo 0.5 gives 0.25, or alpha 63.
            ringPaint.color = withAlpha(colour(R.color.teal), 0.5f * (1f - halo))
            ringPaint.strokeWidth = 2f * density
            canvas.drawOval(haloBox, ringPaint)
        }

        // Фон и круг-обводка.
        fillPaint.color = fillColour
        canvas.drawOval(box, fillPaint)
        ringPaint.color = ringColour
        ringPaint.strokeWidth = 2f * density
        canvas.drawOval(box, ringPaint)

        // Бегущая дуга загрузки.
        if (state == State.CONNECTING) {
            ringPaint.color = colour(R.color.gold)
            // The round cap stays set on the shared ringPaint for later draws, where only closed
            // ovals use it.
            ringPaint.strokeCap = Paint.Cap.ROUND
            // A 60° arc starts at arcAngle, measured clockwise from the 3 o'clock position.
            canvas.drawArc(box, arcAngle, 60f, false, ringPaint)
        }

        drawPowerSign(canvas)
    }

    /** Штрих-иконка питания: дуга и вертикальная черта, viewBox 24. */
    private fun drawPowerSign(canvas: Canvas) {
        val density = resources.displayMetrics.density
        // The icon is laid out in 24 units mapped onto 46 dp; at density 2 one unit is 92 / 24 ≈
        // 3.83 px.
        val size = 46f * density
        val scale = size / 24f
        val cx = width / 2f
        val cy = height / 2f
        signPaint.color = signColour
        signPaint.strokeWidth = 1.6f * scale

        val r = 8f * scale
        val oy = cy + 0.31299973f * scale
        // The arc runs from −45.6° to 225.5°, leaving an 88.9° gap centred almost exactly on −90°,
        // straight up.
        canvas.drawArc(
            RectF(cx - r, oy - r, cx + r, oy + r),
            // Дуга оставляет просвет сверху, где проходит черта.
            -45.6f,
            271.1f,
            false,
            signPaint,
        )
        // Вертикальная черта.
        canvas.drawLine(cx, cy - 8.5f * scale, cx, cy - 0.5f * scale, signPaint)
    }
}

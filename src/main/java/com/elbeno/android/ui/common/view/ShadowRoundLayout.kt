/*
 * A LinearLayout that sets its own background to a rounded white card with a soft shadow around
 * it. Each constructor calls initBackground, which passes fixed resources to
 * generateBackgroundWithShadow. That method resolves the resources to pixels, picks the padding
 * and shadow offset from the gravity, and wraps a single ShapeDrawable in an inset LayerDrawable
 * so the shadow has room to show. Since initBackground passes only Gravity.CENTER, the TOP and
 * fallback branches are never reached from this class.
 */
package com.elbeno.android.ui.common.view

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import com.elbeno.android.R

class ShadowRoundLayout : LinearLayout {
    constructor(context: Context) : super(context) {
        initBackground()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initBackground()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initBackground()
    }

    private fun initBackground() {
        background = generateBackgroundWithShadow(
            android.R.color.white, R.dimen.corner_radius, R.color.colorShadow, R.dimen.corner_elevation, Gravity.CENTER
        )
    }

    private fun generateBackgroundWithShadow(
        @ColorRes backgroundColor: Int, @DimenRes cornerRadius: Int,
        @ColorRes shadowColor: Int, @DimenRes elevation: Int, shadowGravity: Int
    ): Drawable {

        val fillColor = ContextCompat.getColor(context, backgroundColor)

        // Converting values
        val cornersRadius = context.resources.getDimension(cornerRadius)
        val shadowColorConverted = ContextCompat.getColor(context, shadowColor)
        val elevationConverted = context.resources.getDimension(elevation).toInt()

        // Configure corner shape of background
        val cornerRadii =
            floatArrayOf(cornersRadius, cornersRadius, cornersRadius, cornersRadius, cornersRadius, cornersRadius, cornersRadius, cornersRadius)

        var topPadding = 0
        var bottomPadding = 0
        var y = 0

        // Worked example with an elevation of 6 px: TOP gives padding 12 top and 6 bottom with y =
        // -2; CENTER gives 6 and 6 with y = 0; any other gravity gives 6 and 12 with y = 2.
        when (shadowGravity) {
            Gravity.TOP -> {
                topPadding = elevationConverted * 2
                bottomPadding = elevationConverted
                y = -elevationConverted / 3
            }
            Gravity.CENTER -> {
                topPadding = elevationConverted
                bottomPadding = elevationConverted
                y = 0
            }
            else -> {
                topPadding = elevationConverted
                bottomPadding = elevationConverted * 2
                y = elevationConverted / 3
            }
        }

        // Used as the shape's padding, which the layout takes up from its background, so the
        // children sit inside the shadow area.
        val outRect = Rect().apply {
            left = elevationConverted
            right = elevationConverted
            top = topPadding
            bottom = bottomPadding
        }

        val shadowDrawable = ShapeDrawable().apply {
            setPadding(outRect)
            paint.color = fillColor
            // The blur radius follows the corner radius rather than the elevation, so a 12 px
            // corner blurs by 4 px, and the shadow moves only vertically, by y.
            paint.setShadowLayer(cornersRadius / 3, 0f, y.toFloat(), shadowColorConverted)
        }
        // Switches the whole view to software rendering so that the paint's shadow layer is drawn
        // for a shape; this drops hardware acceleration for the view.
        setLayerType(LAYER_TYPE_SOFTWARE, shadowDrawable.paint)
        shadowDrawable.shape = RoundRectShape(cornerRadii, null, null)

        // The insets are one elevation on the sides and two on the top and bottom whatever the
        // gravity, which leaves a margin between the card and the view's edges.
        return LayerDrawable(arrayOf(shadowDrawable)).apply {
            setLayerInset(
                0,
                elevationConverted,
                elevationConverted * 2,
                elevationConverted,
                elevationConverted * 2
            )
        }
    }
}

package no.brareren.tv.utils

import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter

object ColorFilterUtils {

    /**
     * saturation 0 is grey and 1 unchanged; brightness is added to red, green and blue (-255..255)
     * after the saturation change.
     */
    fun brightnessSaturationFilter(brightness: Float, saturation: Float): ColorFilter {
        val matrix = ColorMatrix().apply { setSaturation(saturation) }
        matrix.postConcat(
            ColorMatrix(
                floatArrayOf(
                    1f, 0f, 0f, 0f, brightness,
                    0f, 1f, 0f, 0f, brightness,
                    0f, 0f, 1f, 0f, brightness,
                    0f, 0f, 0f, 1f, 0f
                )
            )
        )
        return ColorMatrixColorFilter(matrix)
    }
}

package com.cydevik.efly.widget

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.cydevik.efly.utils.CDisplayUtils
import java.security.MessageDigest

/**
 * Rounds each corner of the bitmap by its own radius in dp (0 leaves it square), e.g. (10, 10, 0, 0)
 * for a picture at the top of a card. A data class: Glide's memory cache compares transformations.
 */
data class CornerTransformation(
    private val topLeft: Int,
    private val topRight: Int,
    private val bottomRight: Int,
    private val bottomLeft: Int
) : BitmapTransformation() {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)
        val radii = listOf(topLeft, topRight, bottomRight, bottomLeft)
            .flatMap { CDisplayUtils.dp2px(it.toFloat()).toFloat().let { r -> listOf(r, r) } }.toFloatArray()
        val path = Path()
        path.addRoundRect(RectF(0f, 0f, result.width.toFloat(), result.height.toFloat()), radii, Path.Direction.CW)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(result).drawPath(path, paint)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(toString().toByteArray())
    }
}

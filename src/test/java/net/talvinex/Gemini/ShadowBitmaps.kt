package net.talvinex.Gemini

import android.graphics.Bitmap
import android.graphics.Canvas
import com.facebook.imagepipeline.nativecode.Bitmaps
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Fresco's bitmap copy for postprocessors is native code, which the JVM can't load: draws the copy instead. */
@Implements(Bitmaps::class)
class ShadowBitmaps {
    companion object {
        @JvmStatic
        @Implementation
        fun copyBitmap(dest: Bitmap, src: Bitmap) {
            Canvas(dest).drawBitmap(src, 0f, 0f, null)
        }
    }
}

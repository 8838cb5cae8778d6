package net.talvinex.Gemini

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.soloader.SoLoader

/**
 * Robolectric runs this in place of GeminiApplication: SoLoader can't load native code on the JVM, so
 * Fresco is set up again to keep its downloads in Java buffers and to leave its native code out.
 */
class TestGeminiApplication : GeminiApplication() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        super.onCreate()
        Fresco.shutDown()
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .experiment().setNativeCodeDisabled(true).build())
    }
}

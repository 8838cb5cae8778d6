package net.talvinex.Gemini

import com.facebook.soloader.SoLoader

/** Robolectric runs this in place of GeminiApplication: SoLoader can't load native code on the JVM. */
class TestGeminiApplication : GeminiApplication() {
    override fun onCreate() {
        SoLoader.setInTestMode()
        super.onCreate()
    }
}

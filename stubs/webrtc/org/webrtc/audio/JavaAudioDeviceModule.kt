// Stand-in for org.webrtc.audio (WebRTC for Android) for running on the JVM (Robolectric): there
// is no native audio device there, so the module is an empty handle.
package org.webrtc.audio

import android.content.Context

class JavaAudioDeviceModule private constructor() {
    class Builder internal constructor() {
        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = this
        fun setUseHardwareNoiseSuppressor(use: Boolean) = this
        fun createAudioDeviceModule() = JavaAudioDeviceModule()
    }

    fun release() {}

    companion object {
        fun builder(context: Context) = Builder()
    }
}

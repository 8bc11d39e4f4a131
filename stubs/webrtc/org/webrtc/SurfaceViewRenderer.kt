// Stand-in for org.webrtc (WebRTC for Android) for running on the JVM (Robolectric): no frames
// arrive there, so the renderer is a plain black View that keeps its settings (mirror flips it).
package org.webrtc

import android.content.Context
import android.graphics.Color
import android.view.View

object RendererCommon {
    interface RendererEvents

    enum class ScalingType { SCALE_ASPECT_FILL }
}

class SurfaceViewRenderer(context: Context) : View(context), VideoSink {
    var eglContext: EglBase.Context? = null
        private set
    private var scaling = RendererCommon.ScalingType.SCALE_ASPECT_FILL

    fun init(sharedContext: EglBase.Context?, events: RendererCommon.RendererEvents?) {
        eglContext = sharedContext
        setBackgroundColor(Color.BLACK)
    }

    fun setScalingType(type: RendererCommon.ScalingType) { scaling = type }
    fun setMirror(mirror: Boolean) { scaleX = if (mirror) -1f else 1f }
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun release() { eglContext = null }
}

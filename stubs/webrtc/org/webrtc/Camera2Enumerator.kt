// Stand-in for org.webrtc (WebRTC for Android) for running on the JVM (Robolectric): there is no
// camera there, so the enumerator offers one front and one back camera and the capturer only
// tracks which one is chosen and whether it captures.
package org.webrtc

import android.content.Context

class Camera2Enumerator(private val context: Context) {
    val deviceNames: Array<String> get() = arrayOf("front", "back")

    fun isFrontFacing(deviceName: String) = deviceName == "front"

    fun createCapturer(deviceName: String, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? =
        if (deviceName in deviceNames) CameraVideoCapturer(this, deviceName) else null
}

class CameraVideoCapturer internal constructor(private val enumerator: Camera2Enumerator, private var camera: String) {
    interface CameraEventsHandler

    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFront: Boolean)
        fun onCameraSwitchError(msg: String?)
    }

    private var observer: CapturerObserver? = null

    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) { this.observer = observer }
    fun startCapture(width: Int, height: Int, fps: Int) { observer?.onCapturerStarted(true) }
    fun stopCapture() { observer?.onCapturerStopped() }

    fun switchCamera(handler: CameraSwitchHandler?) {
        val other = enumerator.deviceNames.firstOrNull { it != camera }
        if (other == null) { handler?.onCameraSwitchError("no other camera"); return }
        camera = other
        handler?.onCameraSwitchDone(enumerator.isFrontFacing(other))
    }

    fun dispose() { observer = null }
}

class SurfaceTextureHelper private constructor(val threadName: String) {
    fun dispose() {}

    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper(threadName)
    }
}

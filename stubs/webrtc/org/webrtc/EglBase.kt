// Stand-in for org.webrtc (WebRTC for Android) for running on the JVM (Robolectric): the native
// EGL context cannot exist there, so this only hands out a shared context object.
package org.webrtc

class EglBase private constructor() {
    class Context

    val eglBaseContext = Context()

    fun release() {}

    companion object {
        fun create() = EglBase()
    }
}

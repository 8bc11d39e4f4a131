// Stand-in for org.webrtc (WebRTC for Android) for running on the JVM (Robolectric): tracks and
// sources carry their state (enabled, sinks, capturing) but no media flows through them.
package org.webrtc

abstract class MediaStreamTrack(private val id: String, private val kind: String) {
    @Volatile private var enabled = true

    fun id() = id
    fun kind() = kind
    fun enabled() = enabled
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    open fun dispose() {}
}

class AudioTrack(id: String) : MediaStreamTrack(id, "audio")

interface VideoSink

class VideoTrack(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = mutableSetOf<VideoSink>()

    fun addSink(sink: VideoSink) { synchronized(sinks) { sinks.add(sink) } }
    fun removeSink(sink: VideoSink) { synchronized(sinks) { sinks.remove(sink) } }
    override fun dispose() { synchronized(sinks) { sinks.clear() } }
}

class MediaStream

class AudioSource {
    fun dispose() {}
}

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)
    fun onCapturerStopped()
}

class VideoSource {
    @Volatile var capturing = false
        private set

    val capturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) { capturing = success }
        override fun onCapturerStopped() { capturing = false }
    }

    fun dispose() { capturing = false }
}

// Stand-in for org.webrtc (WebRTC for Android) for running on the JVM (Robolectric): the factory
// makes plain tracks, sources and the text-SDP PeerConnection of PeerConnection.kt.
package org.webrtc

import android.content.Context
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Settings are dropped in this stub, unlike WebRTC, which passes them to its native engine: the
 * builders ignore encoder, decoder, audio-module and tracer choices, and new tracks are never
 * bound to their sources.
 */
class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, intelVp8: Boolean, h264HighProfile: Boolean)

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?)

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(module: JavaAudioDeviceModule?) = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory?) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory?) = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    private var disposed = false

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(config, observer)

    fun dispose() { disposed = true }

    companion object {
        @Volatile private var initialized = false

        fun initialize(options: InitializationOptions) { initialized = true }
        fun builder() = Builder()
    }
}

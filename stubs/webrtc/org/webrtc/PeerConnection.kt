// Stand-in for org.webrtc (WebRTC for Android) for running on the JVM (Robolectric), no media or
// network engine: the peer connection negotiates with SDP text (an m-line per track), gives one host
// candidate after setLocalDescription, reports CONNECTED once it has both descriptions and hands a
// remote track per sending remote m-line to onTrack. Callbacks run synchronously on the caller.
package org.webrtc

import org.webrtc.PeerConnection.SignalingState.HAVE_LOCAL_OFFER
import org.webrtc.PeerConnection.SignalingState.HAVE_REMOTE_OFFER
import org.webrtc.PeerConnection.SignalingState.STABLE
import org.webrtc.SessionDescription.Type.ANSWER
import org.webrtc.SessionDescription.Type.OFFER
import java.util.UUID
import kotlin.random.Random

class SessionDescription(val type: Type, val description: String) {
    /**
     * Only offers and answers exist here, while the library's SessionDescription.Type also has
     * PRANSWER and ROLLBACK.
     */
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(p: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(p: String?)
    fun onSetFailure(p: String?)
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    /**
     * Only mandatory pairs exist here, while the library's MediaConstraints also has an optional
     * list.
     */
    val mandatory = mutableListOf<KeyValuePair>()
}

class DataChannel

class RtpReceiver(private val track: MediaStreamTrack) {
    fun track(): MediaStreamTrack = track
}

class RtpTransceiver(val receiver: RtpReceiver)

class PeerConnection internal constructor(private val config: RTCConfiguration, private val observer: Observer) {
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class BundlePolicy { MAXBUNDLE }
    enum class RtcpMuxPolicy { REQUIRE }
    enum class ContinualGatheringPolicy { GATHER_CONTINUALLY }
    /**
     * The library also has NEW, CHECKING, DISCONNECTED and CLOSED ICE states, but this stub only
     * ever reports CONNECTED.
     */
    enum class IceConnectionState { CONNECTED, COMPLETED, FAILED }
    enum class PeerConnectionState { CONNECTED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER }
    /**
     * This enum is empty and onIceGatheringChange is never called, while the library reports NEW,
     * GATHERING and COMPLETE.
     */
    enum class IceGatheringState

    class IceServer(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(u: String) = apply { username = u }
            fun setPassword(p: String) = apply { password = p }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            fun builder(url: String) = Builder(listOf(url))
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var bundlePolicy = BundlePolicy.MAXBUNDLE
        var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_CONTINUALLY
        var iceCandidatePoolSize = 0
        var enableImplicitRollback = false
    }

    interface Observer {
        fun onSignalingChange(s: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onConnectionChange(state: PeerConnectionState?)
        fun onIceConnectionReceivingChange(b: Boolean)
        fun onIceGatheringChange(s: IceGatheringState?)
        fun onIceCandidate(c: IceCandidate?)
        fun onIceCandidatesRemoved(arr: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(dc: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?)
        fun onTrack(t: RtpTransceiver?)
    }

    /** One m-line: media kind, mid, direction and "streamId trackId" when it sends. */
    private class MLine(val kind: String, val mid: String, val dir: String, val msid: String?) {
        val sends get() = dir == "sendrecv" || dir == "sendonly"
        val receives get() = dir == "sendrecv" || dir == "recvonly"
    }

    private val senders = mutableListOf<Pair<MediaStreamTrack, String>>()
    private val remoteTracks = HashMap<String, MediaStreamTrack>()
    private val session = "${Random.nextLong(1, Long.MAX_VALUE)} 2 IN IP4 127.0.0.1"
    private val port = Random.nextInt(49152, 65535)
    private var ufrag = token()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var signaling = STABLE
    private var gathered = false
    private var connected = false
    private var closed = false

    /**
     * This returns nothing and does not call onRenegotiationNeeded, unlike the library's addTrack,
     * which returns an RtpSender and signals that negotiation is needed.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) {
        senders.add(track to (streamIds.firstOrNull() ?: "-"))
    }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (closed) return sdpObserver.onCreateFailure("closed")
        fun receive(kind: String, default: Boolean) = constraints.mandatory
            .lastOrNull { it.key.equals("OfferToReceive$kind", true) }?.value?.toBoolean() ?: default
        val lines = mutableListOf<MLine>()
        for ((track, stream) in senders) {
            val dir = if (receive(track.kind(), true)) "sendrecv" else "sendonly"
            lines.add(MLine(track.kind(), "${lines.size}", dir, "$stream ${track.id()}"))
        }
        for (kind in listOf("audio", "video")) {
            if (lines.none { it.kind == kind } && receive(kind, false)) lines.add(MLine(kind, "${lines.size}", "recvonly", null))
        }
        sdpObserver.onCreateSuccess(write(OFFER, lines))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        val offer = remote
        if (closed || offer == null || signaling != HAVE_REMOTE_OFFER) return sdpObserver.onCreateFailure("no remote offer")
        val free = senders.toMutableList()
        val lines = parse(offer.description).map { m ->
            // Each of our tracks answers one remote m-line of its kind that wants to receive.
            val sender = free.firstOrNull { it.first.kind() == m.kind && m.receives }?.also { free.remove(it) }
            val dir = when {
                sender != null -> if (m.sends) "sendrecv" else "sendonly"
                else -> if (m.sends) "recvonly" else "inactive"
            }
            MLine(m.kind, m.mid, dir, sender?.let { (track, stream) -> "$stream ${track.id()}" })
        }
        sdpObserver.onCreateSuccess(write(ANSWER, lines))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        // State changes here never reach observer.onSignalingChange, which the library calls on
        // each signaling transition.
        signaling = when {
            closed -> null
            sdp.type == OFFER && signaling != HAVE_REMOTE_OFFER -> HAVE_LOCAL_OFFER
            sdp.type == ANSWER && signaling == HAVE_REMOTE_OFFER -> STABLE
            else -> null
        } ?: return sdpObserver.onSetFailure("cannot set local ${sdp.type} in $signaling")
        local = sdp
        sdpObserver.onSetSuccess()
        if (!gathered) {
            gathered = true
            val mid = parse(sdp.description).firstOrNull()?.mid ?: "0"
            observer.onIceCandidate(IceCandidate(mid, 0, "candidate:1 1 udp 2122260223 127.0.0.1 $port typ host ufrag $ufrag"))
        }
        checkConnected()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        val offer = sdp.type == OFFER
        signaling = when {
            closed -> null
            offer && signaling == STABLE -> HAVE_REMOTE_OFFER
            // Implicit rollback: our pending offer gives way to the remote one.
            offer && signaling == HAVE_LOCAL_OFFER && config.enableImplicitRollback -> HAVE_REMOTE_OFFER.also { local = null }
            !offer && signaling == HAVE_LOCAL_OFFER -> STABLE
            else -> null
        } ?: return sdpObserver.onSetFailure("cannot set remote ${sdp.type} in $signaling")
        remote = sdp
        for (m in parse(sdp.description)) {
            if (!m.sends || m.mid in remoteTracks) continue
            val id = m.msid?.substringAfter(' ') ?: "remote${m.mid}"
            val track = when (m.kind) {
                "audio" -> AudioTrack(id)
                "video" -> VideoTrack(id)
                else -> continue
            }
            remoteTracks[m.mid] = track
            observer.onTrack(RtpTransceiver(RtpReceiver(track)))
        }
        sdpObserver.onSetSuccess()
        checkConnected()
    }

    /** Accepted once the remote description names the candidate's m-line. */
    fun addIceCandidate(candidate: IceCandidate): Boolean =
        !closed && remote?.let { d -> parse(d.description).any { it.mid == candidate.sdpMid } } == true

    fun restartIce() {
        ufrag = token()
        gathered = false
        observer.onRenegotiationNeeded()
    }

    fun close() {
        closed = true
        remoteTracks.values.forEach { it.dispose() }
        remoteTracks.clear()
    }

    fun dispose() = close()

    private fun checkConnected() {
        if (connected || closed || local == null || remote == null) return
        connected = true
        // This is reached with no ICE checks once both descriptions are set, while the library
        // first passes through CHECKING and needs the candidates to connect.
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    private fun write(type: SessionDescription.Type, lines: List<MLine>): SessionDescription {
        val sb = StringBuilder("v=0\r\no=- $session\r\ns=-\r\nt=0 0\r\na=ice-ufrag:$ufrag\r\n")
        for (m in lines) {
            val codec = if (m.kind == "audio") "111 opus/48000/2" else "96 VP8/90000"
            sb.append("m=${m.kind} 9 UDP/TLS/RTP/SAVPF ${codec.substringBefore(' ')}\r\na=mid:${m.mid}\r\na=${m.dir}\r\n")
            m.msid?.let { sb.append("a=msid:$it\r\n") }
            sb.append("a=rtpmap:$codec\r\n")
        }
        return SessionDescription(type, sb.toString())
    }

    private fun parse(sdp: String): List<MLine> {
        val out = mutableListOf<MLine>()
        var kind: String? = null
        var mid = ""
        var dir = "sendrecv"
        var msid: String? = null
        fun flush() { kind?.let { out.add(MLine(it, mid, dir, msid)) } }
        for (line in sdp.lines().map { it.trim() }) when {
            line.startsWith("m=") -> {
                flush()
                kind = line.substring(2).substringBefore(' ')
                mid = "${out.size}"; dir = "sendrecv"; msid = null
            }
            line.startsWith("a=mid:") -> mid = line.substring(6)
            line.startsWith("a=msid:") -> msid = line.substring(7)
            line in DIRECTIONS -> dir = line.substring(2)
        }
        flush()
        return out
    }

    private companion object {
        val DIRECTIONS = setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive")
        fun token() = UUID.randomUUID().toString().take(8)
    }
}

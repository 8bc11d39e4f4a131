/*
 * Runs WebRTC audio and video calls as a mesh, with one PeerConnection per remote participant. All
 * connections come from one lazily created factory and share one set of local tracks. start()
 * prepares the factory, the audio routing and local capture. connectTo() then sends offers, while
 * onSignal() applies incoming offer, answer and ice messages and replies through sendSignal. Each
 * Peer queues candidates until its remote description is set and counts ICE restarts after
 * failures. Remote video, local video and a connected flag are published as StateFlows; stop()
 * ends a call, and release() also frees the factory, audio device and EGL context.
 */
package systems.quavovel.messenger.call

import android.content.Context
import android.media.AudioManager
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

import systems.quavovel.messenger.core.Api
import systems.quavovel.messenger.core.Prefs

import java.util.concurrent.ConcurrentHashMap

/**
 * Хранит фабрику и по соединению на собеседника (в групповом звонке — с каждым
 * своё), а состояние медиа отдаёт в потоки.
 */
class CallEngine(private val context: Context) {

    private val TAG = "Мессенджер/звонок"
    /**
     * Every local track is added to every connection under this single stream id.
     */
    private val STREAM_ID = "quavovel"

    /** Общий EglContext — для рендера видео всех участников. */
    val egl: EglBase = EglBase.create()

    /**
     * Created only by ensureFactory and kept until release(), so stop() followed by start() reuses
     * it.
     */
    private var factory: PeerConnectionFactory? = null
    private var audioDevice: JavaAudioDeviceModule? = null
    /**
     * Keyed by remote user id. The connection observer callbacks read it as well as the public
     * methods.
     */
    private val peers = ConcurrentHashMap<Long, Peer>()
    /**
     * Read each time a connection is created, so connections made before loadIceServers succeeds
     * keep the default list.
     */
    private var iceServers: List<PeerConnection.IceServer> = defaultIce()

    // Локальные дорожки — одни на все соединения.
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    /**
     * Set by start(). It decides whether createPeer adds the video track and whether offers ask to
     * receive video.
     */
    private var withVideo = false
    private var chatId = 0L

    /** Куда слать сигналы. */
    var sendSignal: ((to: Long, data: JSONObject) -> Unit)? = null

    /** Вызывается, когда связь с собеседником установить не удалось. */
    var onUnreachable: ((Long) -> Unit)? = null

    /** id собеседника → его видеодорожка. */
    private val _remoteVideo = MutableStateFlow<Map<Long, VideoTrack>>(emptyMap())
    val remoteVideo: StateFlow<Map<Long, VideoTrack>> = _remoteVideo
    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo

    /** Хоть с кем-то из участников связь установлена. */
    private val _talking = MutableStateFlow(false)
    val talking: StateFlow<Boolean> = _talking

    /**
     * Per-remote state: the connection, its received video track, whether a remote description has
     * been applied, candidates waiting for that, and the ICE restarts tried since the last
     * successful connection.
     */
    private class Peer(val pc: PeerConnection) {
        var videoTrack: VideoTrack? = null
        /**
         * Set once an offer or answer from this user has been applied and never cleared, so every
         * later candidate goes straight to the connection.
         */
        var remoteSet = false
        val pendingIce = mutableListOf<IceCandidate>()
        var retries = 0
    }

    // --- фабрика ------------------------------------------------------------

    private fun ensureFactory() {
        // Returns early when a factory exists, so both start() and createPeer() can call it
        // without building a second one.
        if (factory != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false)
                .createInitializationOptions(),
        )
        // Kept in a field so that release() can free it after the factory has been disposed.
        audioDevice = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        // The encoder and decoder use the same egl context as the camera texture helper and the
        // renderers.
        factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDevice)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    /** Тянет актуальные TURN/STUN с сервера. До этого используется Google STUN. */
    fun loadIceServers() {
        // Any failure, whether network or JSON, is logged and leaves iceServers unchanged.
        runCatching {
            val arr = Api.ice()
            val out = mutableListOf<PeerConnection.IceServer>()
            for (i in 0 until arr.length()) {
                val j = arr.getJSONObject(i)
                // "urls" may be one string or an array. For example, an array of two entries gives
                // one server with two urls, while any other type gives an empty list and the entry
                // is skipped.
                val urls = when (val u = j.opt("urls")) {
                    is String -> listOf(u)
                    is JSONArray -> (0 until u.length()).map { u.getString(it) }
                    else -> emptyList()
                }
                if (urls.isEmpty()) continue
                val b = PeerConnection.IceServer.builder(urls)
                // A blank value, or the text "null" that optString returns for a JSON null, leaves
                // the username unset; the credential below follows the same rule.
                val user = j.optString("username"); if (user.isNotBlank() && user != "null") b.setUsername(user)
                val cred = j.optString("credential"); if (cred.isNotBlank() && cred != "null") b.setPassword(cred)
                out.add(b.createIceServer())
            }
            // An empty result keeps the previous list, so the default STUN server stays in use.
            if (out.isNotEmpty()) iceServers = out
        }.onFailure { Log.w(TAG, "не удалось получить адреса для связи: ${it.message}") }
    }

    private fun defaultIce(): List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
    )

    // --- вход в звонок ------------------------------------------------------

    fun start(chatId: Long, video: Boolean, speaker: Boolean) {
        // The factory is built first because startLocalMedia returns silently when it is null.
        this.chatId = chatId
        this.withVideo = video
        ensureFactory()
        // A video call always routes to the speaker, whatever the speaker argument says.
        setupAudioRoute(speaker || video)
        // Local tracks must exist before connectTo or an incoming offer creates connections,
        // because createPeer adds only the tracks present at that moment.
        startLocalMedia(video)
    }

    private fun startLocalMedia(video: Boolean) {
        val f = factory ?: return
        // The audio track is created once and reused by every connection until stop() clears it.
        if (audioTrack == null) {
            val constraints = MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            }
            audioSource = f.createAudioSource(constraints)
            audioTrack = f.createAudioTrack("audio", audioSource).apply { setEnabled(true) }
        }
        // When no camera is found, or no capturer can be created, this returns and the call goes
        // on with audio only.
        if (video && videoTrack == null) {
            val enumerator = Camera2Enumerator(context)
            // Prefers a front-facing camera and otherwise takes the first camera listed.
            val cam = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull() ?: return
            capturer = enumerator.createCapturer(cam, null) ?: return
            surfaceHelper = SurfaceTextureHelper.create("Камера", egl.eglBaseContext)
            videoSource = f.createVideoSource(false)
            // The capturer must be initialized with the helper and the source's observer before
            // startCapture is called, or no frames reach videoSource.
            capturer!!.initialize(surfaceHelper, context, videoSource!!.capturerObserver)
            // Captures at 640×480 and 24 fps. setCameraOff resumes with the same values.
            capturer!!.startCapture(640, 480, 24)
            videoTrack = f.createVideoTrack("video", videoSource).apply { setEnabled(true) }
            // Publishing the track lets the UI render a local preview.
            _localVideo.value = videoTrack
        }
    }

    // --- соединения ---------------------------------------------------------

    /** Предлагаем соединение каждому из участников, кроме себя. */
    fun connectTo(peerIds: List<Long>) {
        // Skips the user's own id. Each remaining id gets a connection, or reuses an existing one,
        // and then an offer.
        peerIds.filter { it != Prefs.meId }
            .forEach { id -> createOffer(id, createPeer(id)) }
    }

    /** Новый участник сам пришлёт предложение связи. */
    fun peerJoined(userId: Long) {
        // Nothing else happens here: the connection is created when that user's offer reaches
        // onSignal.
        Log.d(TAG, "к звонку присоединился $userId — жду предложения связи")
    }
    fun peerLeft(userId: Long) {
        // The entry is removed before disposing, so later observer callbacks for this user find
        // nothing and neither restart nor report.
        peers.remove(userId)?.let { runCatching { it.pc.dispose() } }
        _remoteVideo.value = _remoteVideo.value - userId
        // talking turns false only when no connections remain, so one person leaving a group call
        // leaves it true.
        if (peers.isEmpty()) _talking.value = false
    }

    /** Пришёл сигнал от собеседника — разбираем по типу. */
    fun onSignal(from: Long, data: JSONObject) {
        // A missing or unknown type is ignored.
        when (data.optString("type")) {
            "offer" -> {
                // An offer from a known user, such as one sent after an ICE restart, is applied to
                // the existing connection instead of creating a new one.
                val peer = peers[from] ?: createPeer(from)
                val desc = SessionDescription(SessionDescription.Type.OFFER, data.optString("sdp"))
                // Queued candidates are flushed and the answer is created only after the offer has
                // been set successfully. If setting it fails, only a log line results.
                peer.pc.setRemoteDescription(observer("установка предложения от $from") {
                    peer.remoteSet = true
                    flushIce(peer)
                    createAnswer(from, peer)
                }, desc)
            }
            "ice" -> {
                // A candidate may arrive before the offer, so a connection is created here to hold
                // the queue.
                val peer = peers[from] ?: createPeer(from)
                // A missing sdpMLineIndex reads as 0.
                val c = IceCandidate(data.optString("sdpMid"), data.optInt("sdpMLineIndex"), data.optString("candidate"))
                // Candidates that arrive before the remote description is set are queued, because
                // the connection cannot apply them yet. flushIce applies them once the offer or
                // answer has been set.
                // The check and the queueing hold the peer, so a flush on the signaling thread
                // can't clear the queue between them.
                synchronized(peer) { if (peer.remoteSet) peer.pc.addIceCandidate(c) else peer.pendingIce.add(c) }
            }
            "answer" -> {
                // An answer with no matching connection is dropped, since only this engine's own
                // offer can be answered.
                val peer = peers[from] ?: return
                val desc = SessionDescription(SessionDescription.Type.ANSWER, data.optString("sdp"))
                peer.pc.setRemoteDescription(observer("установка ответа от $from") {
                    peer.remoteSet = true
                    flushIce(peer)
                }, desc)
            }
        }
    }

    /**
     * Uses the same lock as the ice branch of onSignal. It applies queued candidates in arrival
     * order and then empties the queue.
     */
    private fun flushIce(peer: Peer) = synchronized(peer) {
        for (c in peer.pendingIce) peer.pc.addIceCandidate(c)
        peer.pendingIce.clear()
    }

    private fun createPeer(remote: Long): Peer {
        // Returns the existing connection, so a repeated offer or candidate never creates a second
        // one for the same user.
        peers[remote]?.let { return it }
        ensureFactory()
        // Uses iceServers as they stand at this moment.
        val cfg = PeerConnection.RTCConfiguration(iceServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            iceCandidatePoolSize = 2
            enableImplicitRollback = true
        }
        val pc = factory!!.createPeerConnection(cfg, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate?) {
                // Every local candidate is sent at once as its own "ice" message. With continual
                // gathering, more can follow later in the call.
                if (c != null) sendSignal?.invoke(remote, JSONObject().put("type", "ice")
                    .put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                Log.d(TAG, "связь с $remote: $state")
                // Any one connection reaching CONNECTED or COMPLETED sets talking. Only peerLeft
                // and stop() clear it.
                if (state == PeerConnection.IceConnectionState.CONNECTED ||
                    state == PeerConnection.IceConnectionState.COMPLETED) _talking.value = true
                // The first two failures each get an ICE restart (retries 0 and 1), which takes a
                // new offer. The third reports the user as unreachable through onUnreachable.
                if (state == PeerConnection.IceConnectionState.FAILED) {
                    // The lookup by id means a connection already removed by peerLeft or stop() is
                    // neither restarted nor reported.
                    peers[remote]?.let { p ->
                        if (p.retries < 2) { p.retries++; runCatching { p.pc.restartIce() }; createOffer(remote, p) }
                        else {
                            Log.w(TAG, "связь с $remote установить не удалось")
                            onUnreachable?.invoke(remote)
                        }
                    }
                }
            }
            override fun onTrack(t: RtpTransceiver?) {
                // A transceiver with no receiver track is ignored.
                val track = t?.receiver?.track() ?: return
                when (track.kind()) {
                    "audio" -> track.setEnabled(true)
                    "video" -> {
                        val vt = track as VideoTrack
                        peers[remote]?.videoTrack = vt
                        // A new map is built so the StateFlow emits. A second video track from the
                        // same user replaces the first.
                        _remoteVideo.value = _remoteVideo.value + (remote to vt)
                    }
                }
            }
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
                if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                    // Resetting the counter gives every later outage two more restarts before the
                    // user is reported unreachable.
                    peers[remote]?.retries = 0; _talking.value = true
                }
            }
            // The remaining callbacks are left empty; remote media reaches this class only through
            // onTrack.
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(dc: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(arr: Array<out IceCandidate>?) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
        }) ?: error("не удалось создать соединение")
        audioTrack?.let { pc.addTrack(it, listOf(STREAM_ID)) }
        // The video track goes on a connection only in a video call, even if a camera track
        // exists.
        if (withVideo) videoTrack?.let { pc.addTrack(it, listOf(STREAM_ID)) }
        // The Peer is stored only after its tracks have been added.
        return Peer(pc).also { peers[remote] = it }
    }

    private fun createOffer(remote: Long, peer: Peer) {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            // In an audio-only call the offer asks for audio alone.
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (withVideo) "true" else "false"))
        }
        peer.pc.createOffer(object : SimpleSdpObserver("создание предложения для $remote") {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                // A null description ends the step quietly and no offer is sent.
                sdp ?: return
                // The offer goes out only after it has been set as the local description.
                peer.pc.setLocalDescription(observer("своё предложение для $remote") {
                    sendSignal?.invoke(remote, JSONObject().put("type", "offer").put("sdp", sdp.description))
                }, sdp)
            }
        }, constraints)
    }

    private fun createAnswer(remote: Long, peer: Peer) {
        peer.pc.createAnswer(object : SimpleSdpObserver("создание ответа для $remote") {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp ?: return
                // The answer is sent only after it has been set locally, in the same way as the
                // offer.
                peer.pc.setLocalDescription(observer("свой ответ для $remote") {
                    sendSignal?.invoke(remote, JSONObject().put("type", "answer").put("sdp", sdp.description))
                }, sdp)
            }
        }, MediaConstraints())
    }

    // --- управление медиа ---------------------------------------------------

    fun setMuted(muted: Boolean) { audioTrack?.setEnabled(!muted) }
    /**
     * Turning the camera off stops capture as well as muting the track, and failures are ignored.
     * Turning it on restarts capture at 640×480, 24 fps.
     */
    fun setCameraOff(off: Boolean) {
        videoTrack?.setEnabled(!off)
        runCatching { if (off) capturer?.stopCapture() else capturer?.startCapture(640, 480, 24) }
    }
    /**
     * onDone receives whether the new camera is front-facing. It is never called on a switch error
     * or when there is no capturer.
     */
    fun switchCamera(onDone: (Boolean) -> Unit) {
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(isFront: Boolean) = onDone(isFront)
            override fun onCameraSwitchError(msg: String?) {}
        })
    }
    /**
     * Can be called in the middle of a call; it also sets the communication mode again.
     */
    fun setSpeaker(on: Boolean) = setupAudioRoute(on)

    private fun setupAudioRoute(speaker: Boolean) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        runCatching {
            // Any failure while setting the mode or the speaker is ignored.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = speaker
        }
    }
    private fun releaseAudioRoute() {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Undoes setupAudioRoute: speaker off, then the normal audio mode.
        runCatching { @Suppress("DEPRECATION") am.isSpeakerphoneOn = false; am.mode = AudioManager.MODE_NORMAL }
    }

    // --- завершение ---------------------------------------------------------

    fun stop() {
        // Connections are disposed before the shared local tracks. The factory and egl are kept,
        // so start() can be called again.
        peers.values.forEach { runCatching { it.pc.dispose() } }
        // Connections are disposed and cleared before the UI flows are emptied, so no callback
        // adds entries back afterwards.
        peers.clear()
        _remoteVideo.value = emptyMap()
        _localVideo.value = null
        _talking.value = false
        // Capture is stopped before the capturer is disposed, and each track is disposed before
        // its source. Every step ignores its own failure so the rest still run.
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }; capturer = null
        runCatching { surfaceHelper?.dispose() }; surfaceHelper = null
        runCatching { videoTrack?.dispose() }; videoTrack = null
        runCatching { videoSource?.dispose() }; videoSource = null
        runCatching { audioTrack?.dispose() }; audioTrack = null
        runCatching { audioSource?.dispose() }; audioSource = null
        // The audio route is reset last, after every local track has been disposed.
        releaseAudioRoute()
    }

    /**
     * Calls stop() first so connections and tracks are gone before the factory, the audio device
     * and egl are freed. egl is never recreated.
     */
    fun release() {
        stop()
        runCatching { factory?.dispose() }; factory = null
        runCatching { audioDevice?.release() }; audioDevice = null
        runCatching { egl.release() }
    }

    // --- observer'ы ---------------------------------------------------------

    private open inner class SimpleSdpObserver(private val what: String) : SdpObserver {
        /**
         * A failure is only logged. The success callback never runs, so the step that would have
         * followed, such as sending an answer, does not happen.
         */
        override fun onCreateFailure(p: String?) { Log.w(TAG, "$what — не вышло: $p") }
        override fun onSetFailure(p: String?) { Log.w(TAG, "$what — не вышло: $p") }
        override fun onCreateSuccess(p: SessionDescription?) {}
        override fun onSetSuccess() {}
    }
    /**
     * Runs onOk only when a description has been set successfully; it is used for both local and
     * remote descriptions.
     */
    private fun observer(what: String, onOk: () -> Unit) = object : SimpleSdpObserver(what) {
        override fun onSetSuccess() = onOk()
    }
}

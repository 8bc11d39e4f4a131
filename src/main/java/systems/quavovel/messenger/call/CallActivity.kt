/*
 * Shows the current call full-screen and closes itself once the call is gone. The activity watches
 * Store.myCall and passes a snapshot of it to CallContent. CallContent also reads three StateFlows
 * from MessengerService.engine: the remote video tracks, the local track and the talking flag.
 * From these it builds the timer, the status line and the video or avatar layout. Each toggle
 * first writes the new value into Store through updateMyCall and then applies it to the engine.
 * VideoView ties a WebRTC SurfaceViewRenderer to a track as a sink for as long as the view stays
 * in the composition.
 */
package systems.quavovel.messenger.call

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import systems.quavovel.messenger.core.CallStage
import systems.quavovel.messenger.core.MessengerService
import systems.quavovel.messenger.core.Store
import systems.quavovel.messenger.ui.Avatar
import systems.quavovel.messenger.ui.MessengerTheme
import systems.quavovel.messenger.ui.green
import systems.quavovel.messenger.ui.red

/**
 * Экран текущего звонка (запускают служба, экран входящего вызова и уведомление о звонке):
 * показывает [CallContent] для Store.myCall и закрывается, когда звонок закончился.
 */
class CallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Like the incoming-call screen: an answered call stays visible over the lock screen, and
        // the screen stays on while talking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setShowWhenLocked(true)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContent {
            MessengerTheme(true) {
                // collectAsStateWithLifecycle collects only while the activity is at least
                // STARTED, so a background screen does not recompose on call updates.
                val call by Store.myCall.collectAsStateWithLifecycle()
                // A null call means it has ended (or was over before this screen opened).
                LaunchedEffect(call == null) { if (call == null) finish() }
                // Returning early from the theme lambda draws nothing for the frame in which
                // finish() has been requested, so the screen never dereferences a null call.
                val c = call ?: return@MessengerTheme
                // The activity calls finish() in only one place, the effect above, so after
                // onHangUp the screen closes once Store.myCall becomes null.
                CallContent(
                    chatName = c.title,
                    peerInitials = c.initials,
                    peerAvatar = c.avatar,
                    peerColor = c.color,
                    video = c.video,
                    group = c.group,
                    stage = c.stage,
                    muted = c.muted,
                    cameraOff = c.cameraOff,
                    speaker = c.speaker,
                    peers = c.peers.size,
                    onHangUp = { Store.hangUp() }
                )
            }
        }
    }
}

/**
 * Экран вызова: видео собеседников или аватар, статус вызова
 * и кнопки управления.
 */
@Composable
fun CallContent(
    chatName: String,
    peerInitials: String,
    peerAvatar: String?,
    peerColor: Int,
    video: Boolean,
    group: Boolean,
    stage: CallStage,
    muted: Boolean,
    cameraOff: Boolean,
    speaker: Boolean,
    peers: Int,
    onHangUp: () -> Unit
) {
    // The engine may be null. Each flow then falls back to a fresh constant flow, so the screen
    // renders with no remote video, no local preview and talking = false.
    val eng = MessengerService.engine
    val remote by (eng?.remoteVideo ?: MutableStateFlow(emptyMap()))
        .collectAsStateWithLifecycle()
    val local by (eng?.localVideo ?: MutableStateFlow(null)).collectAsStateWithLifecycle()
    val talking by (eng?.talking ?: MutableStateFlow(false)).collectAsStateWithLifecycle()

    var seconds by remember { mutableStateOf(0) }
    // This effect restarts whenever talking changes. When talking turns true, the counter resets
    // and ticks once per delay. When it turns false, the running loop is cancelled and the new run
    // only sets 0. A call that drops and resumes therefore counts again from 0:00.
    LaunchedEffect(talking) {
        seconds = 0
        while (talking) {
            delay(1000)
            seconds++
        }
    }

    // Both branches show the timer while talking. They differ only before that: stage CALLING
    // shows "Вызываю…" and every other stage shows "Соединяю…". Example: seconds = 125 gives 125 /
    // 60 = 2 and 125 % 60 = 5, so the text is "2:05".
    val status = when {
        stage != CallStage.CALLING -> when {
            talking -> "%d:%02d".format(seconds / 60, seconds % 60)
            else -> "Соединяю…"
        }
        talking -> "%d:%02d".format(seconds / 60, seconds % 60)
        else -> "Вызываю…"
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xFF10151C)),
        contentAlignment = Alignment.TopStart
    ) {
        // Remote video replaces the avatar only in a video call with at least one remote track. An
        // audio call, or a video call before any track arrives, shows the avatar.
        if (video && remote.isNotEmpty()) {
            if (remote.size == 1) {
                // A single remote track fills the screen.
                VideoView(remote.values.first(), Modifier.fillMaxSize(), false)
            } else {
                // Two or more tracks go into a two-column grid of 3:4 cells. With three tracks,
                // the second row holds one cell.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The keys are snapshotted into a list and used as item keys, so each cell
                    // keeps its own VideoView when the map changes. An id whose track is gone by
                    // the time the cell composes draws nothing.
                    items(remote.keys.toList(), key = { it }) { id ->
                        remote[id]?.let { track ->
                            VideoView(
                                track,
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(3f / 4f)
                                    .padding(2.dp),
                                false
                            )
                        }
                    }
                }
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(top = 90.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Avatar(peerAvatar, peerInitials, peerColor, Modifier.size(200.dp), 46.dp, 78.sp)
            }
        }

        // Box stacks its children in call order, so this title block is drawn over the video or
        // avatar beneath it.
        Column(
            Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(start = 20.dp, top = 18.dp, end = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                chatName,
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(6.dp))
            Text(
                status,
                color = if (talking) green else Color(0xFFB6BFCC),
                fontSize = 19.sp
            )
            // The others in the call (remote video exists only in a video call) plus this device.
            if (group && talking) {
                // Example: with peers = 2 the line reads "Участников: 3".
                Text(
                    "Участников: ${peers + 1}",
                    color = Color(0xFFB6BFCC),
                    fontSize = 16.sp
                )
            }
        }

        // Своё видео — маленькое окно в углу.
        if (video && !cameraOff) {
            // The local preview is drawn after the remote video, so it floats over it. It is
            // mirrored, and it appears only once the engine has a local track.
            local?.let { track ->
                VideoView(
                    track,
                    Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding(top = 110.dp, end = 16.dp)
                        .size(116.dp, 168.dp)
                        .clip(RoundedCornerShape(18.dp)),
                    mirror = true
                )
            }
        }

        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(bottom = 40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(22.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // These handlers flip the values this composition received. Store is updated
                // first, then the engine gets the same flipped value, so the two stay in step.
                SmallToggle(
                    active = !muted,
                    onIcon = Icons.Default.Mic,
                    offIcon = Icons.Default.MicOff,
                    label = if (muted) "Включить микрофон" else "Выключить микрофон"
                ) {
                    Store.updateMyCall { it.copy(muted = !muted) }
                    // With no engine, only the stored flag changes.
                    eng?.setMuted(!muted)
                }
                if (video) {
                    SmallToggle(
                        active = !cameraOff,
                        onIcon = Icons.Default.Videocam,
                        offIcon = Icons.Default.VideocamOff,
                        label = if (cameraOff) "Включить камеру" else "Выключить камеру"
                    ) {
                        Store.updateMyCall { it.copy(cameraOff = !cameraOff) }
                        eng?.setCameraOff(!cameraOff)
                    }
                    // active is fixed at true, so this button always has the same icon and the
                    // translucent background. It is an action, not a state.
                    SmallToggle(
                        active = true,
                        onIcon = Icons.Default.Cameraswitch,
                        offIcon = Icons.Default.Cameraswitch,
                        label = "Повернуть камеру"
                    ) {
                        // The engine reports through the callback which camera is now in use. Only
                        // that result is stored, as frontCamera.
                        eng?.switchCamera { front -> Store.updateMyCall { it.copy(frontCamera = front) } }
                    }
                } else {
                    // The speaker toggle takes the camera buttons' place in audio calls only.
                    SmallToggle(
                        active = speaker,
                        onIcon = Icons.Default.VolumeUp,
                        offIcon = Icons.Default.VolumeOff,
                        label = if (speaker) "Обычный звук" else "Громкая связь"
                    ) {
                        Store.updateMyCall { it.copy(speaker = !speaker) }
                        eng?.setSpeaker(!speaker)
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
            // The hang-up button only calls onHangUp. Closing the screen is left to the activity's
            // myCall observer.
            RoundAction("Завершить", red, Icons.Default.CallEnd, onHangUp)
        }
    }
}

// Кнопка с подписью под ней — чтобы было понятно, для чего она.
@Composable
private fun SmallToggle(
    active: Boolean,
    onIcon: ImageVector,
    offIcon: ImageVector,
    label: String,
    onClick: () -> Unit
) {
    // The fixed 96dp width makes labels of different lengths wrap to the same width, so the
    // buttons in the row line up. An inactive toggle inverts its colours: white background with a
    // dark icon. The label serves as both the visible caption and the icon's contentDescription.
    Column(
        modifier = Modifier.width(96.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(70.dp)
                .clip(CircleShape)
                .background(if (active) Color(0x33FFFFFF) else Color.White)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                if (active) onIcon else offIcon,
                contentDescription = label,
                modifier = Modifier.size(34.dp),
                tint = if (active) Color.White else Color(0xFF10151C)
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            label,
            color = Color(0xFFB6BFCC),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 15.sp
        )
    }
}

// Большая круглая кнопка с подписью под ней («Завершить», «Ответить», «Отклонить»). Нажимается
// вся целиком, вместе с подписью.
@Composable
fun RoundAction(label: String, color: Color, icon: ImageVector, onClick: () -> Unit) {
    // The clickable modifier sits on the whole column, so taps on the label also trigger onClick.
    // The icon has no contentDescription, which leaves the text below as its only label.
    Column(
        modifier = Modifier.width(110.dp).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(78.dp)
                .clip(CircleShape)
                .background(color),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(38.dp), tint = Color.White)
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color.White, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}

// Показывает видеотрек: SurfaceViewRenderer на EGL-контексте engine
// подписывается на трек, пока виден на экране.
@Composable
fun VideoView(track: VideoTrack, modifier: Modifier = Modifier, mirror: Boolean = false) {
    // Without an engine there is no EGL context to draw with, so nothing is composed.
    val egl = MessengerService.engine?.egl ?: return
    // The renderer is kept in state so that the assignment inside the factory recomposes and
    // re-runs the effect below with the new view.
    var renderer by remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    // The effect is keyed on both track and renderer. On a new track, onDispose detaches the view
    // from the old track before it is added to the new one. runCatching keeps exceptions from
    // addSink or removeSink from propagating out of composition.
    DisposableEffect(track, renderer) {
        val v = renderer
        if (v != null) runCatching { track.addSink(v) }
        onDispose {
            if (v != null) runCatching { track.removeSink(v) }
        }
    }
    // The factory runs once per view. onRelease frees the renderer's resources and sets the state
    // back to null, which changes the effect's key so the view is detached from its track.
    AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // The renderer must be initialised on the engine's shared EGL context before
                // frames reach it. It is stored in state only after setup.
                init(egl.eglBaseContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setMirror(mirror)
                setEnableHardwareScaler(true)
                renderer = this
            }
        },
        modifier = modifier,
        onRelease = { v ->
            runCatching { v.release() }
            renderer = null
        }
    )
}

/*
 * Shows an incoming call full-screen, including over the lock screen, by collecting Store.myCall
 * and drawing the caller's avatar, title and two round buttons. Decline calls Store.declineCall
 * and closes the screen at once. Answer only calls Store.acceptCall. A LaunchedEffect keyed on the
 * call's stage then opens CallActivity once the stage becomes ACTIVE, or closes the screen if the
 * call disappears. Lock-screen window settings are applied in onCreate before any content is set.
 */
package systems.quavovel.messenger.call

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import systems.quavovel.messenger.core.CallStage
import systems.quavovel.messenger.core.Store
import systems.quavovel.messenger.ui.Avatar
import systems.quavovel.messenger.ui.MessengerTheme
import systems.quavovel.messenger.ui.green
import systems.quavovel.messenger.ui.red

/**
 * Full-screen incoming call UI that can be shown over the lock screen.
 * [CallActivity] is launched from here once the call becomes active.
 */
class IncomingCallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContent, so the window is already allowed to appear and wake the
        // screen while the device is locked.
        showOverLockScreen()
        setContent {
            MessengerTheme(true) {
                // Collection only runs while the activity is at least STARTED, so stage changes
                // that happen while it is stopped are picked up on return.
                val call by Store.myCall.collectAsStateWithLifecycle()
                val stage = call?.stage
                // Keyed on the stage rather than the whole call, so the effect restarts only when
                // the stage changes, not on other field updates. It re-reads call?.stage so it
                // acts on the latest value.
                LaunchedEffect(stage) {
                    when (call?.stage) {
                        CallStage.ACTIVE -> {
                            startActivity(Intent(this@IncomingCallActivity, CallActivity::class.java))
                            // The ringing screen is finished after starting CallActivity, so Back
                            // does not return to it.
                            finish()
                        }
                        null -> finish() // cancelled / ended before answering
                        else -> Unit
                    }
                }
                // This early return sits after the LaunchedEffect, so the effect stays registered
                // and can finish the activity when there is no call. In that case nothing else is
                // drawn.
                val c = call ?: return@MessengerTheme
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF10151C))
                        .padding(28.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(70.dp))
                    Text(
                        text = if (c.video) "Входящий видеозвонок" else "Входящий звонок",
                        color = green,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(34.dp))
                    Avatar(
                        c.avatar,
                        c.initials,
                        c.color,
                        Modifier.size(200.dp),
                        46.dp,
                        78.sp,
                    )
                    Spacer(Modifier.height(28.dp))
                    Text(
                        c.title,
                        color = Color.White,
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    // A weighted spacer fills the remaining height, which pushes the button row to
                    // the bottom of the column.
                    Spacer(Modifier.weight(1f))
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 40.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RoundAction("Отклонить", red, Icons.Default.CallEnd) {
                            // Declining finishes immediately instead of waiting for the call to
                            // become null in the effect.
                            Store.declineCall()
                            finish()
                        }
                        // The icon follows c.video, matching the heading text above.
                        RoundAction("Ответить", green, if (c.video) Icons.Default.Videocam else Icons.Default.Call) {
                            Store.acceptCall()
                            // Navigation to CallActivity happens in the LaunchedEffect above once
                            // the stage reaches ACTIVE.
                        }
                    }
                }
            }
        }
    }

    private fun showOverLockScreen() {
        // On API 27 (O_MR1) and newer, the activity-level methods are used. Older versions fall
        // back to the equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            )
        }
        // Added for every API level, because setShowWhenLocked and setTurnScreenOn do not keep the
        // screen awake while the call rings.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

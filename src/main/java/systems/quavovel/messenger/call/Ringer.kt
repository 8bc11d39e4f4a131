package systems.quavovel.messenger.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Звуки звонка: мелодия входящего, гудки исходящего и короткий сигнал отбоя. Звук на устройстве
 * может быть недоступен, поэтому каждый вызов обёрнут в runCatching, как в MessengerService.
 */
class Ringer(private val context: Context) {

    private var player: MediaPlayer? = null
    private var tones: ToneGenerator? = null

    /** Мелодия звонка по кругу до stop(); если её не проиграть — звонковый тон. */
    fun startIncoming() {
        stop()
        runCatching {
            val p = MediaPlayer().also { player = it }
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            p.setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            p.isLooping = true
            p.prepare()
            p.start()
        }.onFailure {
            Log.w(TAG, "мелодия звонка недоступна: ${it.message}")
            stop()
            tone(AudioManager.STREAM_RING, ToneGenerator.TONE_SUP_RINGTONE)
        }
    }

    /** Гудки вызова, повторяются до stop(). */
    fun startOutgoing() {
        stop()
        tone(AudioManager.STREAM_VOICE_CALL, ToneGenerator.TONE_SUP_RINGTONE)
    }

    fun stop() {
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        runCatching { tones?.stopTone() }
        runCatching { tones?.release() }
        tones = null
    }

    /** Короткий сигнал отбоя; генератор освобождается после него, если его не сменил другой звук. */
    fun playHangUp() {
        stop()
        val t = tone(AudioManager.STREAM_VOICE_CALL, ToneGenerator.TONE_PROP_BEEP2, 300) ?: return
        Handler(Looper.getMainLooper()).postDelayed({ if (tones === t) stop() }, 600)
    }

    // durationMs -1 plays until stopTone; the TONE_SUP_* tones repeat their own cadence.
    private fun tone(stream: Int, type: Int, durationMs: Int = -1): ToneGenerator? =
        runCatching { ToneGenerator(stream, 80).also { tones = it; it.startTone(type, durationMs) } }
            .onFailure { Log.w(TAG, "не удалось проиграть сигнал: ${it.message}") }
            .getOrNull()

    private companion object {
        const val TAG = "Мессенджер/звонок"
    }
}

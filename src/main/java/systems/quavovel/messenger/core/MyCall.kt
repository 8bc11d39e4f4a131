package systems.quavovel.messenger.core

/**
 * Текущий звонок.
 * @param stage        стадия жизненного цикла звонка
 * @param group        true — групповой звонок
 * @param video        true — видеозвонок
 * @param chatId       id чата, привязанного к звонку
 * @param title        заголовок для отображения
 * @param avatar       полный путь к аватару (если есть)
 * @param color        цвет дефолтной аватарки
 * @param initials     инициалы для аватарки
 * @param otherId      id собеседника: звонящего (для входящих) или начавшего звонок
 * @param startedAt    время начала разговора (millis) для таймера
 */
data class MyCall(
    val stage: CallStage,
    val chatId: Long,
    val video: Boolean,
    val group: Boolean,
    val title: String,
    val avatar: String?,
    val color: Int,
    val initials: String,
    val otherId: Long?,
    val startedAt: Long = 0,
    val muted: Boolean = false,
    val cameraOff: Boolean = false,
    val speaker: Boolean = false,
    val frontCamera: Boolean = true,
    val peers: List<Long> = emptyList(),
)

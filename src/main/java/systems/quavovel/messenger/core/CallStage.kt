package systems.quavovel.messenger.core

/** Where the user stands in a voice/video call. */
enum class CallStage { NONE, INCOMING, CALLING, ACTIVE }

/*
 * Carries a user-facing message plus the HTTP status, 0 when no reply arrived.
 */
package systems.quavovel.messenger.core

class ApiError(val humanMessage: String, val status: Int = 0) : Exception(humanMessage)

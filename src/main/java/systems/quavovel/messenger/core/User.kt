/*
 * Models a participant parsed from JSON by from(), with display names derived from its fields.
 * from() throws JSONException unless "id" is present and numeric; the other fields fall back to
 * empty text or zero, and a blank or literal "null" avatar becomes null.
 */
package systems.quavovel.messenger.core

import org.json.JSONException
import org.json.JSONObject

/** Участник. */
data class User(
    val id: Long,
    val login: String,
    val firstName: String,
    val lastName: String,
    val avatar: String?,
    val color: Int,
) {
    /** Имя и фамилия, иначе логин. */
    val fullName: String
        get() = listOf(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")
            .ifBlank { login }

    /**
     * Takes the first letters of the first and last names, so "anna" with an empty last name gives
     * "A"; with both blank it uses the login's first letter, uppercased.
     */
    val initials: String
        get() = listOfNotNull(
            firstName.trim().firstOrNull()?.uppercaseChar(),
            lastName.trim().firstOrNull()?.uppercaseChar(),
        ).joinToString("").ifBlank { login.take(1).uppercase() }

    companion object {
        @Throws(JSONException::class)
        fun from(o: JSONObject) = User(
            id = o.getLong("id"),
            login = o.optString("login"),
            firstName = o.optString("firstName"),
            lastName = o.optString("lastName"),
            avatar = o.optString("avatar").takeIf { it.isNotBlank() && it != "null" },
            color = o.optInt("color"),
        )
    }
}

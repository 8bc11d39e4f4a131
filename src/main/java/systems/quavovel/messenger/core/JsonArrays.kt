/*
 * Converts JSONArrays to lists, and a null array yields an empty list.
 */
package systems.quavovel.messenger.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every element must be a JSON object, or getJSONObject throws.
 */
fun <T> JSONArray?.toList(map: (JSONObject) -> T): List<T> =
    if (this == null) emptyList()
    else List(length()) { map(getJSONObject(it)) }

fun JSONArray?.toLongList(): List<Long> =
    if (this == null) emptyList() else List(length()) { getLong(it) }

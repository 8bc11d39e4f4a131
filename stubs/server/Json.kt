/*
 * Tiny JSON reader/writer for the stub server (stand-in for the messenger server), so that it
 * runs standalone without org.json: objects read as Map, arrays as List, numbers as Long or
 * Double; writing takes maps, iterables, strings, numbers, booleans and null.
 */
package stubserver

object Json {
    fun parse(text: String): Any? = Reader(text).run {
        val v = value(); skip(); if (i != s.length) fail(); v
    }

    fun write(v: Any?): String = StringBuilder().also { write(v, it) }.toString()

    private fun write(v: Any?, b: StringBuilder) {
        when (v) {
            null -> b.append("null")
            is Number, is Boolean -> b.append(v)
            is Map<*, *> -> {
                b.append('{')
                v.entries.forEachIndexed { n, (k, x) ->
                    if (n > 0) b.append(','); write(k.toString(), b); b.append(':'); write(x, b)
                }
                b.append('}')
            }
            is Iterable<*> -> {
                b.append('[')
                v.forEachIndexed { n, x -> if (n > 0) b.append(','); write(x, b) }
                b.append(']')
            }
            else -> {
                b.append('"')
                for (c in v.toString()) when {
                    c == '"' || c == '\\' -> b.append('\\').append(c)
                    c == '\n' -> b.append("\\n")
                    c < ' ' -> b.append("\\u%04x".format(c.code))
                    else -> b.append(c)
                }
                b.append('"')
            }
        }
    }

    private class Reader(val s: String) {
        var i = 0

        fun fail(): Nothing = throw IllegalArgumentException("Неверный JSON на позиции $i")
        fun skip() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun next(c: Char) { skip(); if (s.getOrNull(i) != c) fail(); i++ }
        fun word(w: String, v: Any?): Any? { if (!s.startsWith(w, i)) fail(); i += w.length; return v }

        fun value(): Any? {
            skip()
            return when (s.getOrNull(i)) {
                '{' -> {
                    i++; val m = LinkedHashMap<String, Any?>()
                    skip(); if (s.getOrNull(i) == '}') { i++; return m }
                    do { skip(); val k = string(); next(':'); m[k] = value(); skip() } while (s.getOrNull(i++) == ',')
                    if (s[i - 1] != '}') fail(); m
                }
                '[' -> {
                    i++; val l = ArrayList<Any?>()
                    skip(); if (s.getOrNull(i) == ']') { i++; return l }
                    do { l += value(); skip() } while (s.getOrNull(i++) == ',')
                    if (s[i - 1] != ']') fail(); l
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> {
                    val start = i
                    while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
                    val n = s.substring(start, i)
                    // A leading + (as in +1) is read as a number here, which standard JSON
                    // rejects.
                    n.toLongOrNull() ?: n.toDoubleOrNull() ?: fail()
                }
            }
        }

        fun string(): String {
            if (s.getOrNull(i) != '"') fail()
            i++
            val b = StringBuilder()
            while (true) {
                val c = s.getOrNull(i++) ?: fail()
                // Unlike standard JSON, a raw control character inside a string is kept as it is,
                // and an unknown escape such as \q gives the bare letter instead of an error.
                when (c) {
                    '"' -> return b.toString()
                    '\\' -> when (val e = s.getOrNull(i++) ?: fail()) {
                        'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r')
                        'b' -> b.append('\b'); 'f' -> b.append('\u000c')
                        'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> b.append(e)
                    }
                    else -> b.append(c)
                }
            }
        }
    }
}

package wang.chitu.mobile.lab.pet

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** Plain JSON values read with org.json's tokenizer: objects become maps, arrays lists, null null. */
object Json {
    fun parse(text: String): Any? = plain(JSONTokener(text).nextValue())

    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}

package br.com.albeto.turnbyturn.route

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A read-only JSON tree for the route parsers, read with Android's `org.json`. The readers
 * on `Json?` return null (or an empty list) for a missing or differently typed value, so a
 * parser walks a response without a check at every step.
 */
sealed class Json {
    class Obj(private val members: Map<String, Json>) : Json() {
        /** The member [key], or null when absent. */
        fun get(key: String): Json? = members[key]
    }

    class Arr(val items: List<Json>) : Json()
    class Str(val value: String) : Json()
    class Num(val value: Double) : Json()
    class Bool(val value: Boolean) : Json()
    object Null : Json()

    companion object {
        /** The whole text as one value; bad or trailing text becomes a [RouteParseException]. */
        fun parse(text: String): Json = try {
            val tokener = JSONTokener(text)
            val value = of(tokener.nextValue())
            if (tokener.nextClean() != 0.toChar()) throw RouteParseException("trailing text after JSON")
            value
        } catch (e: JSONException) {
            throw RouteParseException("bad JSON: ${e.message}")
        }

        private fun of(v: Any?): Json = when (v) {
            is JSONObject -> Obj(v.keys().asSequence().associateWith { of(v.opt(it)) })
            is JSONArray -> Arr((0 until v.length()).map { of(v.opt(it)) })
            is String -> Str(v)
            is Boolean -> Bool(v)
            is Number -> Num(v.toDouble())
            else -> Null
        }
    }
}

fun Json?.obj(): Json.Obj? = this as? Json.Obj

/** The items of an array; empty when this is not one. */
fun Json?.arr(): List<Json> = (this as? Json.Arr)?.items ?: emptyList()

fun Json?.str(): String? = (this as? Json.Str)?.value

fun Json?.num(): Double? = (this as? Json.Num)?.value

/** A whole number; null for a fraction or a number beyond Int. */
fun Json?.int(): Int? = num()?.takeIf { it % 1.0 == 0.0 && it >= Int.MIN_VALUE && it <= Int.MAX_VALUE }?.toInt()

/*
 * Checks a loosely typed map that describes a system action, such as dialing, sharing, setting an
 * alarm or navigating, and wraps it in a typed reader. parse first fixes the keys each kind may
 * carry, then checks each value's type, length and range, and returns the spec only if every check
 * passes. Accessors read from the same map the checks ran on, so callers can rely on the ranges
 * checked here. A missing or bad value throws: error gives IllegalStateException and require gives
 * IllegalArgumentException.
 */
package wang.chitu.mobile.lab.phone.a11y

internal class SystemIntentSpec private constructor(
    val kind: String,
    private val values: Map<String, Any>
) {
    /**
     * Trims before returning, so " wifi " reads as "wifi"; a non-string value gives null.
     */
    fun text(key: String) = (values[key] as? String)?.trim()
    fun number(key: String) = (values[key] as? Number)?.toDouble()
    /**
     * Throws on a missing key, so call it only for keys that parse required.
     */
    fun int(key: String) = number(key)!!.toInt()
    /**
     * Only a Boolean true counts; a missing key or a "true" string gives false.
     */
    fun bool(key: String) = values[key] == true
    /**
     * Removes duplicates and sorts, so [3, 1, 3] becomes [1, 3]; a missing list gives an empty
     * one.
     */
    fun days() = ArrayList((values["days"] as? List<*>)?.map { (it as Number).toInt() }?.distinct()?.sorted() ?: emptyList())

    companion object {
        val settingsPages = setOf(
            "home", "wifi", "bluetooth", "mobile_network", "airplane", "display", "sound",
            "battery", "location", "date", "language", "storage", "nfc", "app_notifications"
        )
        // Needs at least two dot-separated segments, so "com.example" matches but "app" does not.
        private val packagePattern = Regex("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+")

        // Validates a raw intent map; unknown keys or out-of-range values are rejected.
        fun parse(raw: Map<String, Any>): SystemIntentSpec {
            val kind = raw["kind"] as? String ?: error("INTENT_KIND")
            val allowed = when (kind) {
                "open_url" -> setOf("url", "packageName")
                "dial" -> setOf("number")
                "sms_draft" -> setOf("number", "text")
                "share" -> setOf("text", "packageName")
                "alarm" -> setOf("hour", "minute", "message", "days")
                "timer" -> setOf("seconds", "message")
                "settings" -> setOf("page", "packageName")
                "calendar" -> setOf("title", "beginMs", "endMs", "allDay", "location", "description")
                "navigate" -> setOf("destination", "lat", "lng", "mode", "map")
                else -> error("INTENT_KIND")
            }
            // Any key outside the kind's set, even one valid for another kind, fails here.
            require(raw.keys.all { it == "kind" || it in allowed })
            val spec = SystemIntentSpec(kind, raw)
            // Optional free-text fields are checked only when present; the key check above already
            // limited which ones can appear.
            listOf("message", "destination", "location", "description")
                .filter(raw::containsKey)
                .forEach { key -> parseText(raw, spec, key) }
            // The length check runs on the trimmed value, so a blank name fails.
            if ("packageName" in raw) require(spec.text("packageName")?.length in 1..256 && spec.text("packageName")!!.matches(packagePattern))
            when (kind) {
                "open_url" -> require(raw["url"] is String && PhoneUrlPolicy.allowed(raw["url"] as String))
                "dial", "sms_draft" -> {
                    // The number is mandatory for dialing, optional for an SMS draft.
                    if (kind == "dial" || "number" in raw) require(spec.text("number")?.matches(Regex("^\\+?[0-9][0-9 ()-]{1,30}$")) == true)
                    // A draft may omit the number but must carry text.
                    if (kind == "sms_draft") parseText(raw, spec, "text", requiredText = true)
                }
                "share" -> parseText(raw, spec, "text", requiredText = true)
                "alarm" -> {
                    spec.parseNumber("hour", 0.0, 23.0)
                    spec.parseNumber("minute", 0.0, 59.0)
                    if ("days" in raw) {
                        val days = raw["days"] as? List<*> ?: error("INTENT_DAYS")
                        // Each day must be a whole number from 1 to 7; duplicates pass here and
                        // are removed by days().
                        require(days.size <= 7 && days.all { it is Number && it.toDouble().isFinite() && it.toDouble() % 1 == 0.0 && it.toInt() in 1..7 })
                    }
                }
                "timer" -> spec.parseNumber("seconds", 1.0, 86_400.0)
                "settings" -> {
                    // The page is trimmed before lookup.
                    require(spec.text("page") in settingsPages)
                    if (spec.text("page") == "app_notifications") require(spec.text("packageName") != null)
                }
                "calendar" -> {
                    parseText(raw, spec, "title", requiredText = true)
                    spec.parseNumber("beginMs", 0.0, 8_640_000_000_000_000.0)
                    // beginMs is checked first, so the !! cannot fail, and endMs may not be
                    // earlier than beginMs.
                    spec.parseNumber("endMs", spec.number("beginMs")!!, 8_640_000_000_000_000.0)
                    if ("allDay" in raw) require(raw["allDay"] is Boolean)
                }
                "navigate" -> {
                    // Coordinates come as a pair: either both or neither.
                    require("lat" in raw == ("lng" in raw))
                    require(spec.text("destination") != null || "lat" in raw)
                    if ("lat" in raw) {
                        // Passing false allows fractional degrees, such as 39.9.
                        spec.parseNumber("lat", -90.0, 90.0, false)
                        spec.parseNumber("lng", -180.0, 180.0, false)
                    }
                    if ("mode" in raw) require(spec.text("mode") in setOf("drive", "transit", "walk", "ride"))
                    if ("map" in raw) require(spec.text("map") in setOf("amap", "baidu"))
                }
            }
            return spec
        }

        private fun parseText(
            parsed: Map<String, Any>,
            spec: SystemIntentSpec,
            key: String,
            requiredText: Boolean = false
        ) {
            if (key !in parsed) {
                require(!requiredText)
                return
            }
            // Trimmed length must be 1 to 1000, so a whitespace-only string is rejected.
            require(parsed[key] is String && spec.text(key)!!.length in 1..1000)
        }

        private fun SystemIntentSpec.parseNumber(
            key: String,
            minimum: Double,
            maximum: Double,
            integer: Boolean = true
        ) {
            val value = number(key) ?: error("INTENT_NUMBER")
            // With integer set, 5.5 fails but 5.0 passes.
            require(value.isFinite() && value in minimum..maximum && (!integer || value % 1 == 0.0))
        }
    }
}

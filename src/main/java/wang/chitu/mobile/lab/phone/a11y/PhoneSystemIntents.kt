/*
 * Translates a SystemIntentSpec into an implicit Android Intent chosen by spec.kind, reading its
 * fields through spec.text, int, number, bool and days. The navigation and settings branches call
 * resolveActivity while building, to pick an installed map app or to fall back to the settings
 * home page. Every intent that leaves the kind switch then passes one last resolveActivity check.
 * The caller therefore gets null both for an unknown kind and when no activity on the device can
 * handle the result.
 */
package wang.chitu.mobile.lab.phone.a11y

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.Settings

/**
 * 把 SystemIntentSpec 翻译成系统隐式 Intent，拉起前先用 resolveActivity 校验目标存在。
 */
object PhoneSystemIntents {

    /**
     * 按 spec.kind 构造 Intent；未知 kind 或目标不可解析时返回 null。
     *
     * @param context 调用方上下文，用于 resolveActivity 校验目标存在
     * @param spec    待翻译的 Spec
     * @return        可拉起的 Intent 或 null
     */
    internal fun build(context: Context, spec: SystemIntentSpec): Intent? {
        // A non-null result from resolveActivity with no flags means some activity accepts the
        // intent; it is used both to choose among candidates and as the final gate.
        fun resolves(intent: Intent): Boolean =
            context.packageManager.resolveActivity(intent, 0) != null

        // An unknown kind returns null right here, with no resolution check. The calendar and dial
        // branches apply !! to beginMs, endMs and number, so a missing field throws
        // NullPointerException instead of yielding null.
        val intent = when (spec.kind) {
            "open_url" -> Intent(Intent.ACTION_VIEW, Uri.parse(spec.text("url")))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .apply { spec.text("packageName")?.let { setPackage(it) } }

            "alarm" -> Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, spec.int("hour"))
                .putExtra(AlarmClock.EXTRA_MINUTES, spec.int("minute"))
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                .apply { spec.text("message")?.let { putExtra(AlarmClock.EXTRA_MESSAGE, it) } }
                .apply {
                    // Each day d becomes d % 7 + 1, so 7 maps to 1 (SUNDAY), 1 to 2 (MONDAY) and 6
                    // to 7 (SATURDAY); an empty list adds no EXTRA_DAYS extra.
                    val days = spec.days()
                    if (days.isNotEmpty()) {
                        // 系统 DAYS extra 是 Calendar 星期（SUNDAY=1..SATURDAY=7）
                        val calendarDays = days.map { day -> day % 7 + 1 }
                        putExtra(AlarmClock.EXTRA_DAYS, ArrayList(calendarDays))
                    }
                }

            "timer" -> Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_LENGTH, spec.int("seconds"))
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true)
                .apply { spec.text("message")?.let { putExtra(AlarmClock.EXTRA_MESSAGE, it) } }

            "calendar" -> Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, spec.number("beginMs")!!.toLong())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, spec.number("endMs")!!.toLong())
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, spec.bool("allDay"))
                .putExtra(CalendarContract.Events.TITLE, spec.text("title"))
                .apply { spec.text("location")?.let { putExtra(CalendarContract.Events.EVENT_LOCATION, it) } }
                .apply { spec.text("description")?.let { putExtra(CalendarContract.Events.DESCRIPTION, it) } }

            "navigate" -> {
                // A map value of amap or baidu pins a single package; any other value, including
                // null, tries both packages in the listed order.
                val candidates = when (spec.text("map")) {
                    "amap" -> listOf("com.autonavi.minimap")
                    "baidu" -> listOf("com.baidu.BaiduMap")
                    else -> listOf("com.autonavi.minimap", "com.baidu.BaiduMap")
                }
                // All candidate intents are built first, each with its own PhoneNavUris URI and
                // pinned to its package. The first one that resolves wins; if none does, an
                // unpinned ACTION_VIEW of the geo URI lets any handler take it.
                candidates.map { pkg ->
                    val uri = if (pkg == "com.autonavi.minimap") PhoneNavUris.amap(spec) else PhoneNavUris.baidu(spec)
                    Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg)
                }.firstOrNull { resolves(it) } ?: Intent(Intent.ACTION_VIEW, Uri.parse(PhoneNavUris.geo(spec)))
            }

            "share" -> {
                val base = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, spec.text("text"))
                // With packageName the send goes straight to that package. Without it, the intent
                // is wrapped in a system chooser so the user picks the target.
                spec.text("packageName")?.let { base.setPackage(it) }
                if (spec.text("packageName") == null) Intent.createChooser(base, "") else base
            }

            "sms_draft" -> {
                val number = spec.text("number") ?: ""
                // Spaces are stripped before encoding, so a number written as 123 456 becomes
                // 123456 in the smsto URI; the text goes in the sms_body extra.
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(number.replace(" ", ""))}"))
                    .putExtra("sms_body", spec.text("text"))
            }

            "dial" -> Intent(Intent.ACTION_DIAL)
                .setData(Uri.parse("" + Uri.encode(spec.text("number")!!.replace(" ", ""))))

            "settings" -> {
                // Unlisted or null page values open the settings home page; battery is the only
                // entry taken from Intent rather than Settings.
                val action = when (spec.text("page")) {
                    "wifi" -> Settings.ACTION_WIFI_SETTINGS
                    "bluetooth" -> Settings.ACTION_BLUETOOTH_SETTINGS
                    "airplane" -> Settings.ACTION_AIRPLANE_MODE_SETTINGS
                    "display" -> Settings.ACTION_DISPLAY_SETTINGS
                    "sound" -> Settings.ACTION_SOUND_SETTINGS
                    "location" -> Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    "app_notifications" -> Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    "battery" -> Intent.ACTION_POWER_USAGE_SUMMARY
                    "date" -> Settings.ACTION_DATE_SETTINGS
                    "language" -> Settings.ACTION_LOCALE_SETTINGS
                    "mobile_network" -> Settings.ACTION_WIRELESS_SETTINGS
                    "nfc" -> Settings.ACTION_NFC_SETTINGS
                    "storage" -> Settings.ACTION_INTERNAL_STORAGE_SETTINGS
                    else -> Settings.ACTION_SETTINGS
                }
                Intent(action).also {
                    if (spec.text("page") == "app_notifications") {
                        it.putExtra(Settings.EXTRA_APP_PACKAGE, spec.text("packageName"))
                    }
                }
                // 解析不到具体页面时退回系统设置首页
                .takeIf { resolves(it) }
                ?: Intent(Settings.ACTION_SETTINGS)
            }

            else -> return null
        }
        // Fallbacks such as the geo URI or the settings home page also face this check, so they
        // can still yield null.
        return if (resolves(intent)) intent else null
    }
}

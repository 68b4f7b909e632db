/*
 * Lists launchable apps as package-to-label pairs and decides which packages may be targeted.
 * allowed requires a dotted, Java-style package name outside a fixed set of settings, system UI,
 * permission and installer packages. list queries launcher activities, keeps exported ones that
 * pass allowed, and returns one pair per package sorted by package name.
 */
package wang.chitu.mobile.lab.phone.a11y

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object PhoneApps {
    /**
     * Needs at least two dot-separated segments, the first starting with a letter, so a bare name
     * such as "android" fails.
     */
    private val packagePattern = Regex("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z0-9_]+)+")
    private val deniedPackages = setOf(
        "com.android.settings",
        "com.android.systemui",
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
        "com.android.packageinstaller",
        "com.google.android.packageinstaller"
    )

    fun allowed(pkg: String): Boolean =
        packagePattern.matches(pkg) && pkg !in deniedPackages

    fun list(context: Context): List<Pair<String, String>> {
        val manager = context.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return manager.queryIntentActivities(intent, PackageManager.MATCH_ALL)
            .filter { it.activityInfo.exported && allowed(it.activityInfo.packageName) }
            .map { info ->
                val packageName = info.activityInfo.packageName
                // Labels are capped at 128 characters and fall back to the package name when
                // blank.
                val label = info.loadLabel(manager).toString().take(128).ifBlank { info.activityInfo.packageName }
                packageName to label
            }
            .distinctBy { it.first }
            .sortedBy { it.first }
    }
}

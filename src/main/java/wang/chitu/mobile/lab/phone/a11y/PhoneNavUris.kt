package wang.chitu.mobile.lab.phone.a11y

import android.net.Uri

/** navigate spec 的地图 URI：高德、百度，以及通用 geo。 */
internal object PhoneNavUris {
    private fun q(value: String?) = Uri.encode(value.orEmpty())

    fun amap(spec: SystemIntentSpec): String {
        val mode = when (spec.text("mode")) { "transit" -> 1; "walk" -> 2; "ride" -> 3; else -> 0 }
        val point = if (spec.number("lat") != null) "&dlat=${spec.number("lat")}&dlon=${spec.number("lng")}" else ""
        return "amapuri://route/plan/?sourceApplication=chitu$point&dname=${q(spec.text("destination"))}&dev=0&t=$mode"
    }

    fun baidu(spec: SystemIntentSpec): String {
        val mode = when (spec.text("mode")) { "transit" -> "transit"; "walk" -> "walking"; "ride" -> "riding"; else -> "driving" }
        val destination = spec.number("lat")?.let { "latlng:$it,${spec.number("lng")}|name:${q(spec.text("destination"))}" } ?: q(spec.text("destination"))
        return "baidumap://map/direction?destination=$destination&coord_type=gcj02&mode=$mode&src=wang.chitu.mobile.lab"
    }

    fun geo(spec: SystemIntentSpec): String {
        val lat = spec.number("lat") ?: 0.0
        val lng = spec.number("lng") ?: 0.0
        return "geo:$lat,$lng?q=" + (spec.text("destination")?.let(::q) ?: "$lat,$lng")
    }
}

/*
 * Three size levels with dp values. fromName needs exact lowercase names, and anything else gives
 * MEDIUM.
 */
package wang.chitu.mobile.lab.pet

/** 宠物尺寸档位及对应的 dp */
enum class PetSize(val dp: Float) { SMALL(22f), MEDIUM(30f), LARGE(40f);
    companion object {
        /** 未知或空名称一律为 MEDIUM */
        fun fromName(name: String?) = when (name) { "small" -> SMALL; "large" -> LARGE; else -> MEDIUM }
    }
}

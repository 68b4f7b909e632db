package wang.chitu.mobile.lab.pet

/** 闲置池中的一项：动画、串播时长 ms 与抽取权重 */
data class PetIdleItem(val anim: PetAnimation, val ms: Long, val weight: Int)

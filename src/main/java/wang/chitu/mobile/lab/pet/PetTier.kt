package wang.chitu.mobile.lab.pet

/** One state tier: a minimum value and the animation it selects. */
data class PetTier(val min: Int, val anim: String)

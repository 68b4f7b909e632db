package wang.chitu.mobile.lab.pet

import android.graphics.Bitmap

/** 一张已解码的 sheet 位图及其 perLogical 比例 */
class PetSheet(val bitmap: Bitmap, val perLogical: Int)

package wang.chitu.mobile.lab.phone.a11y

/** 元素语义类别。 */
enum class ElementKind { ITEM, INPUT, LIST }

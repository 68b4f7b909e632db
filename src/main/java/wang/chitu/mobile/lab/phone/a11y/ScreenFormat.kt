/*
 * Turns the accessibility node trees of a screen's windows into text for a model, plus a parallel
 * list of ScreenElement records. flatten reduces each tree to Items: inputs, scrollable lists,
 * actionable items with their inner elements, and plain text. format sorts each window's items by
 * position and lays them out as Lines. Every rooted window but the last gets a header, and the
 * last is split into top, middle and bottom zones. Lines that go past charBudget are folded into
 * one More line, and the rest are numbered from 1 and rendered. index, observationKeys and
 * followList reuse the same flattening for lookups and change detection.
 */
package wang.chitu.mobile.lab.phone.a11y

import wang.chitu.mobile.lab.phone.SensitiveWords

/**
 * 把一份 [ScreenInput] 变成给模型看的文本，按每行的长度估算压在字符预算内：
 *
 * 1. 可读文字太少时加一条提示；
 * 2. 同一行、同角色的短标签元素并成一行；
 * 3. 放不下时，保留能放下的行，其余折成一行并报出省略的元素数。
 */
object ScreenFormat {

/** 扁平化后的一个元素。 */
private class Item(
    val node: UiNode,
    val window: UiWindow,
    val kind: ElementKind,
    val role: String,
    val label: String,
    val states: List<String>,
    val content: String?,              // 输入框的值（null=空、提示文字或被扣住）
    val subs: List<Item>,              // 可操作项内部的元素
    val checkedState: Boolean?,        // 勾选态；不可勾选则 null
    val secret: Boolean,               // 命中了敏感字段词
    val horizontal: Boolean = false,
) {
    /** 所在的列表。 */
    var list: Item? = null

    /** 所属的上级元素。 */
    var parent: Item? = null

    /** 可操作项命中的确认关键词；body 里标成 ⚠。 */
    val sensitive = if (kind == ElementKind.ITEM && (node.clickable || node.longClickable || node.checkable) && role != "")
        /**
         * Only actionable ITEMs with a non-empty role are checked against
         * SensitiveWords.confirmHit, using the label and view id; any non-null hit makes body
         * prefix the element with ⚠.
         */
        SensitiveWords.confirmHit(label, node.viewId) else null

    /**
     * The identity string is window id, bounds, role, a kind-specific part and the checked state.
     * A list adds class and view id, an input adds view id and password flag, and a plain item
     * adds only its label. Because bounds are included, an element that moves gets a new
     * fingerprint.
     */
    fun fingerprint(): String {
        // 值不进指纹：值会变。
        val k = when (kind) {
            ElementKind.LIST -> "${node.className}|${node.viewId}|$label"
            ElementKind.INPUT -> "$label|${node.viewId}|${node.password}"
            ElementKind.ITEM -> label
        }
        // A null checkedState adds nothing, while true or false is appended straight after the
        // kind part with no separator.
        val checked = checkedState?.let { "" + it } ?: ""
        return "" + window.id + "|" + node.bounds + "|" + role + "|" + k + checked
    }

    /** 观察指纹：指纹加上值的长度、值和状态。 */
    fun observationKey(): String =
        "${fingerprint()}|${(content ?: "").length}:${content.orEmpty()}|${states.joinToString("|")}"

    /** 内容键 `role|label`，用来和上一屏比对哪些元素是新的。 */
    fun key(): String = "$role|${clip(label, LABEL_CAP)}"

    /**
     * 完整文字：label、输入框的值和内部元素的文字，去重后截断到 [FULL_CAP]。
     */
    fun fullText(): String {
        // Parts are collected in order: the label, then the quoted value for inputs, then the
        // texts of inner elements.
        val parts = ArrayList<String>()
        if (label.isNotEmpty()) parts.add(label)
        if (kind == ElementKind.INPUT && content != null) parts.add("\"$content\"")
        // A LIST contributes only its own label here; index reports a list's row texts separately
        // as rows.
        if (kind != ElementKind.LIST) {
            for (s in subs) {
                if (s.kind == ElementKind.LIST) {
                    // 内嵌列表取各项的标签。
                    for (p in s.subs) if (p.label.isNotEmpty()) parts.add(p.label)
                } else {
                    if (s.role != "" && s.role != "" && s.role != "" && s.role != "") continue
                    if (s.label.isNotEmpty()) parts.add(s.label)
                }
            }
        }
        // distinct drops repeated pieces, such as an inner label equal to the item's own, before
        // joining and capping at FULL_CAP.
        return clip(parts.distinct().joinToString(""), FULL_CAP)
    }

    /** 转成对外的 [ScreenElement]。 */
    fun toElement(index: Int, listIndex: Int?, itemIndex: Int?, key: String) = ScreenElement(
        index, window.id, window.packageName, node.ref,
        kind, role, clip(label, LABEL_CAP), fullText(), node.bounds,
        node.clickable, node.longClickable,
        kind == ElementKind.INPUT, node.password, secret,
        node.checkable, node.scroll, horizontal,
        node.viewId, sensitive, listIndex,
        itemIndex, fingerprint(), key,
        observationKey(),
    )
}

/**
 * 格式化后的一行。先估算全部行的长度，超出预算就裁掉放不下的行，再渲染。
 */
private sealed class Line(val indent: Int, val reserved: Boolean) {
    /** 这行包含的元素。 */
    abstract fun items(): List<Item>
    /**
     * format adds this up for dropped lines to report how many elements were hidden; Header and
     * More report 0.
     */
    open fun elementCount() = items().size
    /**
     * Estimates are taken before ids exist, so body is called with the placeholder index 99; the
     * +1 accounts for the newline between lines.
     */
    abstract fun estimate(detail: Boolean): Int
    /**
     * ids must hold every item on the line; format guarantees this by numbering exactly the items
     * of the lines it keeps.
     */
    abstract fun render(ids: Map<Item, Int>, detail: Boolean, isNew: (Item) -> Boolean): String

    class Header(val text: String, reserved: Boolean = false) : Line(0, reserved) {
        override fun items(): List<Item> = emptyList()
        override fun estimate(detail: Boolean) = text.length + 1
        override fun render(ids: Map<Item, Int>, detail: Boolean, isNew: (Item) -> Boolean) = text
    }

    class ListHead(indent: Int, reserved: Boolean, val list: Item) : Line(indent, reserved) {
        override fun items(): List<Item> = listOf(list)
        override fun estimate(detail: Boolean) = indent + body(list, 99, detail, false).length + 1
        override fun render(ids: Map<Item, Int>, detail: Boolean, isNew: (Item) -> Boolean) =
            " ".repeat(indent) + body(list, ids[list]!!, detail, false)
    }

    /** 超出预算被省略的元素数。 */
    class More(indent: Int) : Line(indent, false) {
        /**
         * Stays 0 until format writes in the total of cut elements after its fold loop.
         */
        var count = 0
        override fun items(): List<Item> = emptyList()
        override fun render(ids: Map<Item, Int>, detail: Boolean, isNew: (Item) -> Boolean) =
            " ".repeat(indent) + "" + count + " 项，用 collect 或 scroll"
        /**
         * A fixed guess that does not depend on count.
         */
        override fun estimate(detail: Boolean) = 30
    }

    /** 并成一行的元素，用三个空格分隔。 */
    class Row(indent: Int, reserved: Boolean, val row: List<Item>) : Line(indent, reserved) {
        override fun items(): List<Item> = row
        /**
         * Each item is charged three separator characters, so an n-item row is overestimated by 3
         * compared with its n-1 actual separators.
         */
        override fun estimate(detail: Boolean) = indent + row.sumOf { body(it, 99, detail, false).length + 3 }
        override fun render(ids: Map<Item, Int>, detail: Boolean, isNew: (Item) -> Boolean) =
            " ".repeat(indent) + row.joinToString("   ") { body(it, ids[it]!!, detail, isNew(it)) }
    }
}

/**
 * zones emits these sections in declaration order: TOP, MIDDLE, BOTTOM.
 */
private enum class Zone(val title: String) {
    TOP(""),
    MIDDLE(""),
    BOTTOM(""),
}

/** 标签显示上限。 */
const val LABEL_CAP = 60

/** [Item.fullText] 的上限。 */
const val FULL_CAP = 300

/** 可文字数少于此值时算作文字稀少。 */
const val POOR_TREE = 5

/**
 * format appends this note when fewer than 5 nodes in all windows carry text or a description.
 */
const val POOR_TREE_NOTE = "提示：本页文字很少（游戏、自绘界面常见）。能看图的模型可以 screen 加 image；否则请用户协助。"

/** 能并进同一行的标签最大长度。 */
private const val MERGE_LABEL = 16

/** 并成一行的长度上限。 */
private const val ROW_CAP = 64

/** 新元素占比不超过此值时，给新元素标 `+`。 */
private const val NEW_RATIO_LIMIT = 0.6

/**
 * Builds the final screen text and elements; input.detail adds coordinates, and previousKeys
 * controls the new-element marks.
 */
internal fun format(input: ScreenInput): FormattedScreen {
    // Counts over every window that has a root, including the ones that get a header rather than
    // zones.
    val totalText = input.windows.sumOf { it.root?.let(::countText) ?: 0 }

    val lines = ArrayList<Line>()
    // Windows without a root are skipped; the last remaining one is laid out by zones.
    val rooted = input.windows.filter { it.root != null }
    rooted.forEachIndexed { wi, window ->
        // 按从上到下、从左到右排序；最后一个窗口按区段输出，其余窗口各带一个标题。
        val items = flatten(window.root!!, window, null).sortedWith(
            compareBy({ it.node.bounds.top }, { it.node.bounds.left }),
        )
        // A non-last window that flattens to nothing adds no header and no lines.
        if (wi < rooted.size - 1) {
            if (items.isEmpty()) return@forEachIndexed
            // A blank or missing title falls back to the fixed text; otherwise the cleaned title
            // is clipped to 20 characters.
            val title = window.title?.ifBlank { null }?.let { "" + clip(clean(it) ?: "", 20) } ?: ""
            lines.add(Line.Header(title))
            emit(items, indent = 2, lines, reserved = false, listHead = null, parent = null)
        } else {
            // Only this window's lines can be reserved, because zones marks its bottom zone that
            // way.
            zones(items, input.screenHeight, lines)
        }
    }

    // The list is copied so input.notes itself is not changed.
    val notes = ArrayList(input.notes)
    // The sparse-text hint needs at least one rooted window and a tree not already flagged
    // unreadable.
    if (totalText < 5 && rooted.isNotEmpty() && !input.unreadable) {
        notes.add(POOR_TREE_NOTE)
    }

    // 固定开销：应用名、提示和头部。
    val fixed = (input.appLabel?.length ?: 0) + 40 + notes.sumOf { it.length + 1 }
    // Lengths are estimated once, honouring detail, and reused for both the budget test and the
    // fold loop.
    val estimates = lines.map { it.estimate(input.detail) }
    var hiddenElements = 0
    // Lines are trimmed only when the fixed overhead plus all estimates exceeds charBudget;
    // otherwise every line stays and hiddenElements remains 0.
    if (fixed + estimates.sum() > input.charBudget) {
        // 保留行（底部区段）不太贵时整块保留，其余行按顺序放，放不下的折成一行。
        val reservedIdx = lines.indices.filter { lines[it].reserved }
        val reservedCost = reservedIdx.sumOf { estimates[it] }
        // Example with a budget of 3000 and fixed overhead of 100: reserved lines costing 1500
        // give 1660, which is under 2000, so they are kept whole. Reserved lines costing 1900 give
        // 2060, so the bottom lines compete with the rest.
        val keepReserved = fixed + reservedCost + 60 < input.charBudget * 2 / 3
        // The space left for ordinary lines, minus a further 40 of margin. With a budget of 3000,
        // fixed overhead of 100 and 500 of reserved lines kept, the result is 2360.
        var prefix = input.charBudget - fixed - 40 - if (keepReserved) reservedCost else 0
        val kept = ArrayList<Line>()
        var cut = 0
        var folded = false
        for ((i, line) in lines.withIndex()) {
            if (keepReserved && line.reserved) { kept.add(line); continue }
            // Once one line fails to fit, no later line is kept even if it is short, so the kept
            // ordinary lines form an unbroken prefix.
            if (!folded && estimates[i] <= prefix) {
                kept.add(line); prefix -= estimates[i]
            } else {
                // Only one More line is inserted, at the position and indent of the first dropped
                // line.
                if (!folded) { kept.add(Line.More(line.indent)); folded = true }
                // A dropped ListHead counts 1 and a Row counts its items; nested rows are counted
                // through their own lines.
                cut += line.elementCount()
            }
        }
        // Every More line (at most one) gets the total number of dropped elements.
        if (cut > 0) kept.forEach { if (it is Line.More) it.count = cut }
        hiddenElements = cut
        lines.clear(); lines.addAll(kept)
    }

    // 编号从 1 起，每个元素一个，无论是否并在同一行。
    val ids = HashMap<Item, Int>()
    var total = 0
    // Ids follow line order, and each item appears on exactly one line. A list therefore gets its
    // id before its rows, and a row item gets its id before its inner elements.
    for (line in lines) for (item in line.items()) ids[item] = ++total

    // 和上一屏相比新元素不多时，才给新元素标 `+`。
    val prev = input.previousKeys
    // Keys are computed once and used for the new-element test, for each element's key, and for
    // the returned key set.
    val fresh = HashMap<Item, String>()
    for (item in ids.keys) fresh[item] = item.key()
    // Marks are shown only when there are previous keys and the share of non-list elements with
    // unseen keys is at most 0.6 of all numbered elements. With 10 elements, 6 unseen shows marks,
    // while 7 unseen shows none and the screen is treated as largely new.
    val charged = prev != null && total > 0 &&
        ids.keys.count { it.kind != ElementKind.LIST && fresh[it] !in prev }.toDouble() / total <= NEW_RATIO_LIMIT

    val buf = StringBuilder()

    val layout = when {
        input.screenWidth > input.screenHeight -> ""
        else -> ""
    }
    val ime = when (input.keyboardShown) {
        true -> ""
        false -> ""
        null -> ""
    }
    // The cleaned app label is preferred, then the package name.
    val pkg = clean(input.appLabel) ?: input.packageName ?: ""
    buf.append("" + input.screenId + "" + pkg + "" + layout + "" + ime + "" + total + "")
    for (n in notes) buf.append('\n').append(n)
    if (total == 0) buf.append("\n（没有可读的元素）")
    // Uses the same test as charged, so no element is marked unless charged is true.
    for (line in lines) buf.append('\n').append(line.render(ids, input.detail) { item ->
        charged && item.kind != ElementKind.LIST && fresh[item] !in prev!!
    })

    // Sorting by id puts element n at list position n-1. listIndex and itemIndex are resolved
    // through ids, so they are null when the list or parent line was folded away.
    val elements = ids.entries.sortedBy { it.value }.map { (item, index) ->
        item.toElement(
            index = index,
            listIndex = item.list?.let { ids[it] },
            itemIndex = item.parent?.let { ids[it] },
            key = fresh[item]!!,
        )
    }
    // This sparse-text flag uses the same threshold of 5 but does not check unreadable, unlike the
    // note.
    return FormattedScreen(buf.toString(), elements, totalText, totalText < 5 && rooted.isNotEmpty(),
        fresh.values.toSet(), hiddenElements)
}

/** 各窗口全部元素的索引，含内部元素。 */
internal fun index(windows: List<UiWindow>): List<IndexedElement> {
    // Unlike format, nothing is folded or sorted: every item and every nested sub-item is emitted
    // in tree order.
    val out = ArrayList<IndexedElement>()
    fun walk(items: List<Item>) {
        for (item in items) {
            val rows = if (item.kind == ElementKind.LIST) {
                item.subs.map { it.fullText() }.filter { it.isNotBlank() }
            } else {
                emptyList()
            }
            out.add(IndexedElement(item.fingerprint(), item.node.ref, item.window.id, item.kind, item.role,
                item.node.bounds, item.fullText(), rows))
            walk(item.subs)
        }
    }
    // Each window is flattened again from its root, so the Items here are separate from the ones
    // format uses.
    for (w in windows) w.root?.let { walk(flatten(it, w, null)) }
    return out
}

/** 这一屏各元素的观察指纹，含内部元素。 */
internal fun observationKeys(windows: List<UiWindow>): List<String> {
    val out = ArrayList<String>()
    // Items are visited depth-first, each item before its own subs.
    fun walk(items: List<Item>) { for (item in items) { out.add(item.observationKey()); walk(item.subs) } }
    for (w in windows) w.root?.let { walk(flatten(it, w, parentClass = null)) }
    return out
}

/**
 * 按指纹找元素；找不到时在指纹首尾两段相同的列表里，取和 [lastBounds] 相交面积最大的一个。
 */
fun followList(elements: List<IndexedElement>, fingerprint: String, lastBounds: Box): IndexedElement? {
    // An exact fingerprint match always wins over the overlap fallback.
    elements.firstOrNull { it.fingerprint == fingerprint }?.let { return it }
    val p = fingerprint.split(*charArrayOf(), limit = 3)
    if (p.size < 3) return null
    // The fallback considers only lists whose first and third fingerprint segments match. Each is
    // scored by its intersection area with lastBounds, zero-overlap candidates are dropped, and
    // the first largest is returned.
    return elements.asSequence()
        .filter { it.kind == ElementKind.LIST }
        .filter { val s = it.fingerprint.split(*charArrayOf(), limit = 3); s.size == 3 && s[0] == p[0] && s[2] == p[2] }
        .map { it to it.bounds.intersect(lastBounds).area }
        .filter { it.second > 0 }
        .maxByOrNull { it.second }?.first
}

private fun actionable(n: UiNode) = n.clickable || n.longClickable || n.checkable

/**
 * Editable scrollable nodes never reach this in flatten, because the editable check runs first.
 */
private fun isList(n: UiNode) = n.scrollable && n.children.isNotEmpty() && !n.editable

/**
 * The checks run in priority order: editable, then scrollable list, then actionable, then text. A
 * node that matches an earlier case never reaches the later ones.
 */
private fun flatten(node: UiNode, window: UiWindow, parentClass: String?): List<Item> {
    if (node.editable) return listOf(input(node, window))
    if (isList(node)) return listOf(list(node, window))
    if (actionable(node)) return action(node, window, parentClass)
    val text = clean(node.text) ?: clean(node.desc)
    // The current node's class is passed down so role() can recognise items inside tab or
    // bottom-navigation containers.
    val children = node.children.flatMap { flatten(it, window, node.className) }
    // A node without its own text disappears, and its children's items take its place.
    val own = text ?: return children
    // For example, a layout described as OK that contains a plain TextView reading OK yields one
    // item, not two.
    val label = text(node, window, own, parentClass)
    // 去掉和本节点文字相同的纯文字孩子。
    return listOf(label) + children
        .filter { !(it.kind == ElementKind.ITEM && it.subs.isEmpty() && it.role == "" && it.label == own) }
}

private fun text(node: UiNode, window: UiWindow, own: String, parentClass: String?): Item {
    val role = if (node.heading) ""
        else if (role(node, ownText = true, parentClass) == "") ""
        else if (!node.text.isNullOrBlank() || !isImage(node)) ""
        else ""
    return Item(node, window, ElementKind.ITEM, role, own, states = if (node.selected) listOf("") else emptyList(), null, emptyList(), null, false)
}

private fun input(node: UiNode, window: UiWindow): Item {
    // A hint wins; the text counts as the placeholder only while the field is showing its hint.
    val placeholder = clean(node.hint) ?: if (node.showingHint) clean(node.text) else null
    val secret = SensitiveWords.secretHit(placeholder, node.desc, node.viewId)
    // The name falls back from description to placeholder to the view-id tail, and finally to
    // empty.
    val name = clean(node.desc) ?: placeholder ?: idTail(node.viewId) ?: ""
    // Password fields are handled by their own role, so masking applies only to non-password
    // fields that hit a secret word.
    val masked = secret != null && !node.password
    val role = when {
        node.password -> "输入框(密码，不可代填)"
        masked -> "" + secretLabel(secret!!) + ""
        else -> ""
    }
    // 密码、敏感字段和提示文字都不当作值。
    val value = if (node.password || masked || node.showingHint) null
        else clean(node.text)
    // The value is withheld for password, masked and hint-showing fields, so their text never
    // reaches content or fingerprints.
    val states = ArrayList<String>()
    if (value == null && !node.password && !masked) states.add("")
    if (node.focused) states.add("")
    if (!node.enabled) states.add("")
    // The secret flag is the masked result, so a password field is reported through node.password
    // rather than secret.
    return Item(node, window, ElementKind.INPUT, role, name, states, value, emptyList(), null, masked)
}

private fun list(node: UiNode, window: UiWindow): Item {
    // Content keeps child order, not on-screen order; format sorts only top-level items.
    val content = node.children.flatMap { flatten(it, window, node.className) }
    // 横向：有横向滚动标志、类名像横向容器，或前两个孩子在同一行并排。
    val horizontal = (node.scroll and 0x30) != 0
            || node.className.contains("Horizontal") || node.className.contains("ViewPager")
            || (node.children.size >= 2 && node.children[0].bounds.rowOverlap(node.children[1].bounds) > 0.5
            && node.children[1].bounds.left >= node.children[0].bounds.right - 2)
    // The up and down bits count as back and forward in both orientations, alongside the
    // axis-specific bits.
    val up = (node.scroll and 1) != 0
    val down = (node.scroll and 2) != 0
    // 可滚动方向写进状态。
    val states = if (horizontal) {
        val back = (node.scroll and 0x20) != 0 || up
        val forward = (node.scroll and 0x10) != 0 || down
        listOfNotNull(if (forward && back) "" else if (back) "" else if (forward) "" else null)
    } else {
        val back = (node.scroll and 8) != 0 || up
        val forward = (node.scroll and 4) != 0 || down
        listOfNotNull(if (forward && back) "" else if (back) "" else if (forward) "" else null)
    }
    // A list takes its label only from its content description.
    val label = clean(node.desc) ?: ""
    return Item(node, window, ElementKind.LIST, "", label, states, null, content, null, false, horizontal)
}

/**
 * Inner inputs, lists and nested actions become subs of the item (toggles), while inner static
 * text only feeds the name.
 */
private fun action(node: UiNode, window: UiWindow, parentClass: String?): List<Item> {
    var toggled = if (node.checkable) node else null
    val subs = ArrayList<String>()
    val toggles = ArrayList<Item>()
    actionGather(toggles, window, subs, node)
    var toggleRole: String? = null
    // 内部唯一的勾选控件并进本项：用它的勾选态、角色和文字。
    val inlineToggle = toggles.filter { it.kind == ElementKind.ITEM && it.node.checkable && !it.node.clickable && it.subs.isEmpty() }
    if (inlineToggle.size == 1) {
        val sub = inlineToggle[0]
        toggles.remove(sub)
        // The item's own checkable state takes precedence over the inner toggle's.
        toggled = toggled ?: sub.node
        toggleRole = sub.role
        if (sub.label.isNotEmpty() && sub.label !in subs) subs.add(sub.label)
    }
    val label = clean(node.text) ?: clean(node.desc)
    // The name comes from the node's text or description, then the joined inner texts, then the
    // hint.
    val name = label ?: subs.distinct().filter { it != label }.joinToString("").ifEmpty { null }
        ?: clean(node.hint)
    // 没有名字也没有勾选态时，直接交出内部元素，不再包一层。
    if (name == null && toggles.isNotEmpty() && toggled == null)
        // A nameless, non-checkable wrapper such as a clickable row holding only a switch and a
        // button is replaced by its inner elements.
        return toggles
    // The view-id tail is used for display only, after the name-based decisions above.
    val shownName = name ?: idTail(node.viewId)
    val role = role(node, label != null, parentClass).let { r ->
        if (toggleRole != null && (r == "" || r == "" || r == "")) toggleRole else r
    }
    val shownRole = if (shownName != null || role.isNotEmpty()) role else ""
    val states = ArrayList<String>()
    if (toggled != null) {
        if (shownRole == "") states.add(if (toggled.checked) "" else "")
        else if (shownRole != "" && shownRole != "") { if (toggled.checked) states.add("") }
        else states.add(if (toggled.checked) "" else "")
    }
    if (node.selected) states.add("")
    // Example: current 3 and max 5 shows 3/5. A max of 100 or above 1000 shows only the current
    // value, such as 40.
    if (shownRole == "" && node.rangeCurrent != null) {
        val rangeMax = node.rangeMax
        states.add(
            if (rangeMax != null && rangeMax > 0f && rangeMax <= 1000f && rangeMax != 100f)
                fmt(node.rangeCurrent) + "/" + fmt(rangeMax)
            else fmt(node.rangeCurrent)
        )
    }
    // Only descriptions of at most 10 characters that differ from the name and existing states are
    // added.
    val stateDesc = clean(node.stateDesc)
    // 短的状态描述补进状态，除非和名字或已有状态重复。
    if (stateDesc != null && shownRole != "" && shownRole != "" && shownRole != ""
        && stateDesc.length <= 10 && stateDesc != shownName && stateDesc !in states
    ) states.add(stateDesc)
    if (!node.enabled) states.add("")
    // When the unwrapping case above does not apply, an action yields exactly one item.
    return listOf(
        Item(node, window, ElementKind.ITEM, shownRole, shownName ?: "", states, null, toggles, toggled?.checked, false)
    )
}

/** 收集可操作项内部的控件和静态文字；内嵌的可操作项和列表不再往里走。 */
private fun actionGather(out: MutableList<Item>, window: UiWindow, subs: MutableList<String>, n: UiNode) {
    // Recursion stops at inputs, lists and actionable children, which become their own items; any
    // other child adds its text, or else its description, and is searched further.
    for (child in n.children) {
        when {
            child.editable -> out.add(input(child, window))
            isList(child) -> out.add(list(child, window))
            // The nested action gets its immediate parent's class, which role() checks for tab
            // containers.
            actionable(child) -> out.addAll(action(child, window, n.className))
            else -> {
                clean(child.text)?.let { subs.add(it) } ?: clean(child.desc)?.let { subs.add(it) }
                actionGather(out, window, subs, child)
            }
        }
    }
}

/** 角色词。[ownText]：节点自身带文字。 */
private fun role(node: UiNode, ownText: Boolean, parentClass: String?): String {
    // Only the simple class name after the last dot is matched.
    val cls = node.className.substringAfterLast('.')
    val sem = node.roleHint
    // Branches are tried in order and the first match wins. Class and hint checks come before the
    // parent-container check, which comes before the checkable, button and image checks.
    return when {
        "Switch" in cls || cls == "ToggleButton" || sem == "switch" || sem == "" -> ""
        cls == "CheckBox" || cls == "CheckedTextView" || sem == "checkbox" || sem == "" -> ""
        cls == "RadioButton" || sem == "radio" || sem == "radiobutton" || sem == "" -> ""
        cls == "SeekBar" || cls == "RatingBar" || "Slider" in cls || sem == "slider" || sem == "" -> ""
        cls == "Spinner" || sem == "combobox" || sem == "popupbutton" || sem == "" -> ""
        sem == "link" || sem == "" -> ""
        "TabView" in cls || cls.endsWith("") || cls == "Tab" || sem == "tab" || sem == ""
            || "NavigationItemView" in cls || "NavigationBarItemView" in cls -> ""
        parentClass != null && (parentClass.contains("TabWidget") || parentClass.contains("TabLayout")
            || parentClass.contains("BottomNavigation")) -> ""
        node.checkable -> ""
        cls == "Button" || cls == "ImageButton" || cls.endsWith("Button") || sem == "button" || sem == "" -> ""
        isImage(node) -> ""
        ownText && node.children.isEmpty() -> ""
        else -> ""
    }
}

/**
 * 按纵向位置把元素分成顶部、中部、底部三段输出；中部遇到列表时单独输出列表。
 */
private fun zones(items: List<Item>, screenHeight: Int, out: MutableList<Line>) {
    // Clamping to at least 1 keeps the zone thresholds positive when screenHeight is 0 or
    // negative.
    val h = screenHeight.coerceAtLeast(1)
    // groupBy keeps each zone's items in their sorted, top-to-bottom order.
    val buckets = items.groupBy { item -> zoneOf(h, item) }
    val top = buckets[Zone.TOP]
    if (top != null) {
        out.add(Line.Header(Zone.TOP.title))
        emit(top, indent = 2, out, reserved = false, listHead = null, parent = null)
    }
    buckets[Zone.MIDDLE]?.let {
        // open means the middle header is due before the next run. It is reset after every list so
        // that text following a list gets a fresh header.
        var open = true
        var run = ArrayList<Item>()
        fun flush() {
            if (run.isNotEmpty()) {
                if (open) out.add(Line.Header(Zone.MIDDLE.title))
                open = false
                emit(run, indent = 2, out, reserved = false, listHead = null, parent = null)
                run = ArrayList()
            }
        }
        for (item in it) {
            if (item.kind == ElementKind.LIST) {
                flush()
                // Lists start at indent 0, and emit places their rows at 2.
                emit(listOf(item), indent = 0, out, reserved = false, listHead = null, parent = null)
                open = true
            } else {
                run.add(item)
            }
        }
        flush()
    }
    buckets[Zone.BOTTOM]?.let {
        // The bottom header and its lines are reserved, so format can keep them whole when space
        // is short.
        out.add(Line.Header(Zone.BOTTOM.title, reserved = true))
        emit(it, indent = 2, out, reserved = true, listHead = null, parent = null)
    }
}

private fun zoneOf(screenHeight: Int, item: Item): Zone {
    val cy = item.node.bounds.centerY
    return when {
        // With a height of 2400, a centre above 480 is top, a centre below 2064 is bottom, and
        // everything else is middle.
        cy < screenHeight * 0.2 -> Zone.TOP
        cy > screenHeight * 0.86 -> Zone.BOTTOM
        else -> Zone.MIDDLE
    }
}

/** 把元素排成行；列表和内部元素递归缩进输出。 */
private fun emit(items: List<Item>, indent: Int, out: MutableList<Line>, reserved: Boolean, listHead: Item?, parent: Item?) {
    // A list takes a line of its own, and ordinary items are grouped greedily into rows.
    var i = 0
    while (i < items.size) {
        val it = items[i]
        // These back-references become listIndex and itemIndex in toElement.
        it.list = listHead
        it.parent = parent
        if (it.kind == ElementKind.LIST) {
            out.add(Line.ListHead(indent, reserved, it))
            // List rows point to the list and have no parent item.
            emit(it.subs, indent + 2, out, reserved, listHead = it, parent = null)
            i++
            continue
        }
        val row = mutableListOf(it)
        // Lengths are measured without the new mark or coordinates, so rendered rows can run
        // slightly longer than ROW_CAP.
        var len = body(it, 99, detail = false, isNew = false).length
        i++
        // 后面能合并的元素并进同一行，直到超出行长上限。
        while (i < items.size && mergeable(row.last(), items[i])) {
            val nx = items[i]
            val len2 = body(nx, 99, detail = false, isNew = false).length + 3
            // Example at indent 2: a first body of 20 plus a next body of 18 with 3 for the
            // separator gives 43, which is within the 64 cap.
            if (indent + len + len2 > ROW_CAP) break
            nx.list = listHead
            nx.parent = parent
            row.add(nx)
            len += len2
            i++
        }
        out.add(Line.Row(indent, reserved, row))
        // Inner elements are emitted only after the whole row, 4 columns deeper, with the row item
        // as their parent.
        for (item in row) if (item.subs.isNotEmpty()) emit(item.subs, indent + 4, out, reserved, listHead, item)
    }
}

/** 同一行、同角色、标签都不长的两个无内部元素的项可以并成一行。 */
private fun mergeable(a: Item, b: Item): Boolean {
    if (a.kind != ElementKind.ITEM || b.kind != ElementKind.ITEM) return false
    // Items that own inner elements always get a line of their own, so their subs stay directly
    // beneath them.
    if (a.subs.isNotEmpty() || b.subs.isNotEmpty()) return false
    // Items with an empty role are never merged, even with each other.
    if (a.role.isEmpty() || a.role != b.role) return false
    if (a.label.length > MERGE_LABEL || b.label.length > MERGE_LABEL) return false
    // Both items must overlap vertically by at least half, and the next one must not start to the
    // left of the previous one.
    if (a.node.bounds.rowOverlap(b.node.bounds) < 0.5 || b.node.bounds.left < a.node.bounds.left) return false
    return true
}

/** 一个元素的文字形式。 */
private fun body(item: Item, idx: Int, detail: Boolean, isNew: Boolean): String {
    // The same function serves estimating (index 99, no new mark) and rendering, so the two differ
    // only in the index digits and the new mark.
    val sb = StringBuilder()
    if (item.kind == ElementKind.LIST) {
        // A list body is its bracketed index, optional label and scroll states; it never gets the
        // + or ⚠ prefix.
        sb.append("").append(idx).append(']')
        if (item.label.isNotEmpty()) sb.append(' ').append(clip(item.label, 60))
        if (item.states.isNotEmpty()) sb.append(if (item.label.isNotEmpty()) "" else " ").append(item.states.joinToString(""))
    } else {
        if (isNew) sb.append('+')
        if (item.sensitive != null) sb.append('⚠')
        sb.append('[').append(idx).append(']')
        if (item.role.isNotEmpty()) sb.append(' ').append(item.role)
        val text = clip(item.label, 60)
        if (text.isNotEmpty()) sb.append(' ').append(text)
        // 输入框的值放在引号里。
        if (item.kind == ElementKind.INPUT && item.content != null) {
            // An input's value is clipped to 60 characters inside quotes, followed by its states.
            sb.append(" \"").append(clip(item.content, 60)).append('"')
            if (item.states.isNotEmpty()) sb.append(' ').append(item.states.joinToString(""))
        } else if (item.states.isNotEmpty()) {
            sb.append(if (text.isNotEmpty() || item.role.isNotEmpty()) "" else " ").append(item.states.joinToString(""))
        }
        // An item with a role but no label or states gets an extra suffix.
        if (text.isEmpty() && item.role.isNotEmpty() && item.kind == ElementKind.ITEM && item.states.isEmpty()) {
            sb.append("")
        }
    }
    // Coordinates are the bounds centre, appended whenever detail is set, including in estimates.
    if (detail) sb.append(" @").append(item.node.bounds.centerX).append(',').append(item.node.bounds.centerY)
    return sb.toString()
}

private val space = Regex("")
private val invisible = Regex("")

/** 去掉不可见字符、合并空白并脱敏；空白时返回 null。 */
fun clean(value: String?): String? {
    // Null, empty and whitespace-only input return null before any regex work.
    if (value.isNullOrBlank()) return null
    val t = invisible.replace(value, "").replace(space, " ").trim()
    // A string made only of removed characters also returns null.
    if (t.isEmpty()) return null
    // ScreenMask.mask is applied to every non-null result, so names, values and titles all pass
    // through it.
    return ScreenMask.mask(t)
}

/** 超过 [cap] 时截断。 */
fun clip(value: String, cap: Int): String =
    if (value.length <= cap) value else value.take(cap - 1) + ""

/** view-id 的尾段；没有或空白时返回 null。 */
fun idTail(viewId: String?): String? =
    viewId?.substringAfterLast("")?.substringAfterLast('/')?.takeIf { it.isNotBlank() }

/** 图片类控件。 */
private fun isImage(node: UiNode): Boolean =
    node.className.endsWith("ImageView") || node.className.endsWith("Image") || node.roleHint == "image" || node.roleHint == "img"

/** 敏感词对应的字段名。 */
private fun secretLabel(word: String): String = when (word) {
    "password", "passwd", "pwd", "passcode", "密码", "支付密码" -> ""
    "cvv", "cvc", "安全码" -> ""
    else -> ""
}

/** 整数值不带小数。 */
private fun fmt(value: Float): String {
    // Whole floats such as 3.0 print as 3; any other value uses the format string.
    val l = value.toLong()
    if (value == l.toFloat()) return l.toString()
    return String.format("", value)
}

private fun countText(node: UiNode): Int {
    // A node counts once if it has non-blank text or description, and the sum recurses through
    // every child.
    val own = !node.text.isNullOrBlank() || !node.desc.isNullOrBlank()
    return (if (own) 1 else 0) + node.children.sumOf { countText(it) }
}

/** 各窗口中带文字的节点数。 */
internal fun textCount(windows: List<UiWindow>): Int = windows.sumOf { it.root?.let(::countText) ?: 0 }
}

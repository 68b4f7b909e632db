/*
 * Plain JUnit tests of the phone's pure rules: screen formatting, sensitive and secret word hits,
 * number masking, system intent parsing, target matching, collected-item merging, observation
 * comparison with verdict notes, and projection caps. The helpers build app windows of package
 * com.example on a 1080×2400 screen, from rows that are each 100 pixels tall.
 */
package wang.chitu.mobile.lab.phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import wang.chitu.mobile.lab.phone.a11y.Box
import wang.chitu.mobile.lab.phone.a11y.CollectedItems
import wang.chitu.mobile.lab.phone.a11y.ElementKind
import wang.chitu.mobile.lab.phone.a11y.ForegroundTarget
import wang.chitu.mobile.lab.phone.a11y.ObservationProjection
import wang.chitu.mobile.lab.phone.a11y.PracticeTarget
import wang.chitu.mobile.lab.phone.a11y.ScreenElement
import wang.chitu.mobile.lab.phone.a11y.ScreenFormat
import wang.chitu.mobile.lab.phone.a11y.ScreenInput
import wang.chitu.mobile.lab.phone.a11y.ScreenMask
import wang.chitu.mobile.lab.phone.a11y.ScreenObservation
import wang.chitu.mobile.lab.phone.a11y.ScreenVerdict
import wang.chitu.mobile.lab.phone.a11y.SystemIntentSpec
import wang.chitu.mobile.lab.phone.a11y.UiNode
import wang.chitu.mobile.lab.phone.a11y.UiWindow
import wang.chitu.mobile.lab.phone.a11y.WindowKind

class PhoneRulesTest {
  /**
   * Each node is a full-width row 100 px tall starting at y. editable picks the EditText class.
   */
  private fun node(y: Int, text: String? = null, viewId: String? = null, editable: Boolean = false, password: Boolean = false, children: List<UiNode> = emptyList()) =
    UiNode(className = if (editable) "android.widget.EditText" else "android.widget.TextView", text = text, viewId = viewId, editable = editable,
      password = password, bounds = Box(0, y, 1080, y + 100), children = children)

  /**
   * Puts the nodes under a root that covers the whole screen.
   */
  private fun window(vararg nodes: UiNode, id: Int = 1) = UiWindow(id, WindowKind.APP, "com.example", null, Box(0, 0, 1080, 2400), UiNode(bounds = Box(0, 0, 1080, 2400), children = nodes.toList()))

  /**
   * Screen id "s1", with a 3000-character budget unless one is given.
   */
  private fun input(vararg windows: UiWindow, budget: Int = 3000) = ScreenInput("s1", "Example", "com.example", 1080, 2400, false, windows.toList(), charBudget = budget)

  /**
   * kind selects INPUT or ITEM and sets which of the tap, type and scroll flags hold. key fills
   * two positions, both defaulting to the fingerprint.
   */
  private fun element(fingerprint: String = "f", kind: String = "tap", password: Boolean = false, secret: Boolean = false, sensitive: String? = null,
      label: String = "x", key: String = fingerprint, windowId: Int = 1) = ScreenElement(
    1, windowId, "com.example", 0, if (kind == "type") ElementKind.INPUT else ElementKind.ITEM, "", label, label, Box(0, 0, 10, 10),
    kind == "tap", false, kind == "type", password, secret, false, if (kind == "scroll") 1 else 0, false, null, sensitive, null, null, fingerprint, key, key,
  )

  @Test fun screenFormatNeverRendersPasswordOrSecretValuesAndFoldsPastTheBudget() {
    val formatted = ScreenFormat.format(input(window(
      node(100, "hunter2", editable = true, password = true), node(300, "654321", viewId = "com.example:id/sms_code", editable = true), node(500, "hello", editable = true),
    )))
    // Spaces are removed before searching, so a value split up by spacing would still be caught.
    val text = formatted.text.replace(" ", "")
    assertFalse(text.contains("hunter2") || text.contains("654321"))
    assertTrue(text.contains("hello"))
    // The password row is marked by its flag and the sms_code row as a secret. The plain row is
    // neither.
    assertEquals(listOf(true, true, false), formatted.elements.map { it.password || it.secret })

    // Sixty long rows at 30-pixel steps, under a 400-character budget.
    val many = ScreenFormat.format(input(window(*(0 until 60).map { node(200 + it * 30, "第${it}条很长的说明文字") }.toTypedArray()), budget = 400))
    assertTrue(many.hidden > 0)
    // Every element is either shown or counted as hidden.
    assertEquals(60, many.elements.size + many.hidden)
    assertTrue(many.text.contains("项，用 collect 或 scroll"))
  }

  @Test fun sensitiveWordsHitButtonsSecretsAndViewIdsByTheirRules() {
    assertEquals("发送", SensitiveWords.confirmHit("发送", null))
    // The same payment word hits when it ends the long sentence, but not where it sits early in
    // it.
    assertNull(SensitiveWords.confirmHit("这篇文章介绍了怎样安全地在网上支付各种生活账单和其他费用", null))
    assertEquals("支付", SensitiveWords.confirmHit("这篇文章介绍了怎样安全地在网上完成各种生活账单的支付", null))
    assertEquals("pay", SensitiveWords.confirmHit("Pay now", null))
    // Hits are reported lower-case and need a whole word: "Pay now" hits, "PayPal" doesn't.
    assertNull(SensitiveWords.confirmHit("PayPal balance", null))
    // A word inside a camel-case view id is found.
    assertEquals("send", SensitiveWords.confirmHit(null, "com.example:id/btnSendMsg"))
    assertEquals("验证码", SensitiveWords.secretHit("请输入验证码", null, null))
    assertEquals("otp", SensitiveWords.secretHit("Enter OTP", null, null))
    assertNull(SensitiveWords.secretHit("photo", null, null))
    // sms_code in a view id is reported as the single word "smscode".
    assertEquals("smscode", SensitiveWords.secretHit(null, null, "com.example:id/sms_code"))
    assertEquals(listOf("otpcode"), SensitiveWords.idWords("x:id/OTPCode"))
  }

  @Test fun screenMaskHidesCheckedIdAndCardNumbersOutsideOrderContext() {
    // An 18-digit ID ending in X is masked to its last four. 420 differs only in the final digit
    // and fails the check, so it is left alone.
    assertEquals("证件 «身份证 ****002X»", ScreenMask.mask("证件 11010519491231002X"))
    assertEquals("证件 110105194912310021", ScreenMask.mask("证件 110105194912310021"))
    // A card number with spaces that passes the check digit is masked. Changing the last digit, or
    // an order-number label in front, leaves it as it is.
    assertEquals("卡号 «银行卡 ****1111»", ScreenMask.mask("卡号 4111 1111 1111 1111"))
    assertEquals("卡号 4111111111111112", ScreenMask.mask("卡号 4111111111111112"))
    assertEquals("订单号 4111111111111111", ScreenMask.mask("订单号 4111111111111111"))
  }

  @Test fun systemIntentSpecRefusesUnknownKindsKeysAndRanges() {
    // Days are deduplicated and sorted: [3, 1, 3] becomes [1, 3].
    assertEquals(listOf(1, 3), SystemIntentSpec.parse(mapOf("kind" to "alarm", "hour" to 7.0, "minute" to 30.0, "days" to listOf(3.0, 1.0, 3.0))).days())
    // Each map must throw: unknown kind, extra key, hour 24, fractional minute, day 8, a number
    // with letters, navigate without lng, blank share text, an unknown settings page, and an end
    // before the begin.
    for (raw in listOf(
      mapOf("kind" to "reboot"), mapOf("kind" to "timer", "seconds" to 60.0, "extra" to 1.0), mapOf("kind" to "alarm", "hour" to 24.0, "minute" to 0.0),
      mapOf("kind" to "alarm", "hour" to 7.0, "minute" to 7.5), mapOf("kind" to "alarm", "hour" to 7.0, "minute" to 0.0, "days" to listOf(8.0)),
      mapOf("kind" to "dial", "number" to "call me"), mapOf("kind" to "navigate", "lat" to 30.0), mapOf("kind" to "share", "text" to "  "),
      mapOf("kind" to "settings", "page" to "app_notifications"), mapOf("kind" to "calendar", "title" to "t", "beginMs" to 10.0, "endMs" to 5.0),
    )) assertThrows(raw.toString(), Exception::class.java) { SystemIntentSpec.parse(raw) }
  }

  @Test fun targetsRefuseSecretsAndSensitiveWordsAndAmbiguity() {
    val tap = element()
    // A match needs exactly one candidate with the same fingerprint in the same window. Duplicates
    // or another window give null.
    assertSame(tap, ForegroundTarget.match(element(), listOf(tap, element("other")), "tap"))
    assertNull(ForegroundTarget.match(element(), listOf(tap, element()), "tap"))
    assertNull(ForegroundTarget.match(element(), listOf(element(windowId = 2)), "tap"))
    // Password, secret and sensitive-word elements are never tappable. A type-only element cannot
    // be tapped either.
    for (refused in listOf(element(password = true), element(secret = true), element(sensitive = "支付"))) assertFalse(ForegroundTarget.allowed(refused, "tap"))
    assertFalse(ForegroundTarget.allowed(element(kind = "type"), "tap"))
    assertTrue(ForegroundTarget.allowed(element(kind = "scroll"), "scroll"))
    // Typing also needs the observed value to be the same.
    assertNull(ForegroundTarget.match(element(kind = "type"), listOf(element(kind = "type", key = "changed")), "type"))

    // Practice targets are told apart by label. Even the practice label is refused once it is
    // marked secret.
    val practice = element(kind = "type", label = "练习文本输入框")
    assertSame(practice, PracticeTarget.match(practice, listOf(practice), "type"))
    assertFalse(PracticeTarget.allowed(element(kind = "type", label = "备注"), "type"))
    assertFalse(PracticeTarget.allowed(element(kind = "type", label = "练习文本输入框", secret = true), "type"))
  }

  @Test fun collectedItemsDropContainedRepeatsAndFindTheMarkerOnlyInNewItems() {
    val items = CollectedItems()
    assertTrue(items.add("Hello"))
    // "Hello world" replaces the "Hello" it contains. "world", already inside it, is dropped.
    // chars counts 11 + 2 = 13.
    assertTrue(items.add("Hello world"))
    assertFalse(items.add("world"))
    assertTrue(items.add("OK"))
    assertEquals(listOf("Hello world", "OK"), items.list())
    assertEquals(13, items.chars)
    // Only "Goodbye" is new. The marker "hello" appears only in the repeated item, so it is not
    // found.
    val repeat = items.readPage(listOf("Hello world", "Goodbye"), "hello", incomplete = false)
    assertEquals(1, repeat.added)
    assertFalse(repeat.found)
    // The marker matches case-insensitively and is found even on an incomplete page, which also
    // sets a stop reason.
    assertTrue(items.readPage(listOf("THE END"), "end", incomplete = true).let { it.found && it.stopReason != null })
  }

  @Test fun observationsCompareContextsAndTheVerdictNotesWhatChanged() {
    val windows = listOf(window())
    fun observation(keyboard: Boolean? = false, elements: List<String> = listOf("a"), incomplete: Boolean = false, pkg: String? = "com.example") =
      ScreenObservation(pkg, windows, Box(0, 0, 1080, 2400), keyboard, false, incomplete, elements)
    val before = observation()
    assertTrue(observation().sameContext(before) && !observation().changedFrom(before) && observation().reusableCoordinates(before))
    assertTrue(observation(elements = listOf("b")).changedFrom(before))
    // Two observations with no package never share a context.
    assertFalse(observation(pkg = null).sameContext(observation(pkg = null)))
    // An incomplete observation cannot be compared with another.
    assertFalse(observation(incomplete = true).comparableTo(before))
    assertEquals(ScreenVerdict.KEYBOARD_SHOWN, observation(keyboard = true).keyboardChange(before))
    // An unknown keyboard state reports no keyboard change.
    assertNull(observation(keyboard = null).keyboardChange(before))
    // Notes are joined in order: the keyboard note, then UNVERIFIABLE when the first flag is
    // false. Otherwise the second and fourth flags choose among an empty note, SCROLL_END and
    // UNCHANGED.
    assertEquals(ScreenVerdict.KEYBOARD_SHOWN + ScreenVerdict.UNVERIFIABLE, ScreenVerdict.note(false, true, ScreenVerdict.KEYBOARD_SHOWN, false))
    assertEquals("", ScreenVerdict.note(true, true, null, true))
    assertEquals(ScreenVerdict.SCROLL_END, ScreenVerdict.note(true, false, null, true))
    assertEquals(ScreenVerdict.UNCHANGED, ScreenVerdict.note(true, false, null, false))
  }

  @Test fun projectionCapsWindowsNodesAndFields() {
    val small = ObservationProjection.render(input(window(node(100, "短"))))
    assertFalse(small.truncated)
    // Five windows exceed the window cap, and the text warns to observe again before acting.
    val five = ObservationProjection.render(input(*(1..5).map { window(node(100, "窗$it"), id = it) }.toTypedArray()))
    assertTrue(five.truncated && five.text.contains("观察已截断，需要重新观察后再决定操作。"))
    // 600 nodes exceed the node cap.
    assertTrue(ObservationProjection.render(input(window(*(0 until 600).map { node(it, "n$it") }.toTypedArray()))).truncated)
    val long = ObservationProjection.render(input(window(node(100, "长".repeat(600)))))
    // A 600-character text is cut so it holds at most 512 characters, not counting spaces.
    assertTrue(long.truncated && long.targets.single().fullText.replace(" ", "").length <= 512)
    var deep = node(100, "底")
    repeat(40) { deep = UiNode(bounds = Box(0, 0, 1080, 2400), children = listOf(deep)) }
    // 41 levels of nesting exceed the depth cap.
    assertTrue(ObservationProjection.render(input(window(deep))).truncated)
    // A truncated capture marks the projection truncated on its own.
    assertTrue(ObservationProjection.render(input(window(node(100, "x"))), captureTruncated = true).truncated)
  }
}

/*
 * Drives ShareState directly, without the module host: each test seeds the shared static fields
 * pending, kind and authState, then feeds SDK response objects to response() or calls finish() and
 * reads what the seeded Promise resolved with. Because those fields are global, every helper
 * overwrites them before use. The tests expect response() to resolve at most once, to clear
 * pending afterwards and to cancel any scheduled timeout.
 */
package expo.modules.yuchenwechat

import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import expo.modules.kotlin.Promise
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareStateTest {
  /**
   * Seeds a fresh request whose expected auth state is "s1", so a response carrying any other
   * state counts as a mismatch.
   */
  private fun pending(kind: String) = Promise().also {
    ShareState.pending = it
    ShareState.kind = kind
    ShareState.authState = "s1"
  }

  private fun auth(code: String?, state: String, errCode: Int = ErrCode.ERR_OK) = SendAuth.Resp().also {
    it.code = code
    it.state = state
    it.errCode = errCode
  }

  /**
   * Starts a pending auth request, answers it and returns the resolved value, which stays null if
   * response() ignored the answer.
   */
  private fun answer(resp: BaseResp) = pending("auth").also { ShareState.response(resp) }.value

  @Test
  fun responseResolvesAPendingAuthRequestOnce() {
    val promise = pending("auth")
    var timedOut = false
    // The timeout is scheduled 1 s ahead and the looper is later idled for 2 s, so timedOut
    // staying false shows that resolving cancelled it.
    ShareState.timeout = Runnable { timedOut = true }.also { ShareState.handler.postDelayed(it, 1000) }
    ShareState.response(auth("code-1", "s1"))
    assertEquals(mapOf("status" to "authorized", "code" to "code-1", "state" to "s1"), promise.value)
    // Late answers and a late finish() must be ignored, or Promise.resolve would throw "promise
    // resolved twice".
    ShareState.response(auth("code-2", "s1"))
    ShareState.finish("error", "late")
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertFalse(timedOut)
    assertNull(ShareState.pending)
  }

  @Test
  fun responseReportsEachFailure() {
    // State "b2" differs from "s1", and a blank code counts as missing. User cancel maps to
    // cancelled, and any other error code is reported as sdk_response_ plus its number, here -4.
    assertEquals(mapOf("status" to "error", "error" to "auth_response_mismatch"), answer(auth("code-1", "b2")))
    assertEquals(mapOf("status" to "error", "error" to "auth_code_missing"), answer(auth(" ", "s1")))
    assertEquals(mapOf("status" to "cancelled", "error" to "sdk_user_cancel"), answer(auth(null, "s1", ErrCode.ERR_USER_CANCEL)))
    assertEquals(mapOf("status" to "error", "error" to "sdk_response_-4"), answer(auth(null, "s1", ErrCode.ERR_AUTH_DENIED)))
  }

  @Test
  fun responseIgnoresAllButAnAuthAnswerToAPendingAuthRequest() {
    // With nothing pending the answer has nowhere to go and must not throw.
    ShareState.pending = null
    ShareState.response(auth("code-1", "s1"))
    // An auth answer to a share request, or a share answer to an auth request, leaves the promise
    // unresolved.
    assertFalse(pending("share").also { ShareState.response(auth("code-1", "s1")) }.resolved)
    assertFalse(pending("auth").also { ShareState.response(SendMessageToWX.Resp()) }.resolved)
  }

  @Test
  fun finishReportsAuthUnderErrorAndOthersUnderCode() {
    // The request kind picks the key: auth puts the reason under error, other kinds under code.
    assertEquals(mapOf("status" to "error", "code" to "x"), pending("share").also { ShareState.finish("error", "x") }.value)
    assertEquals(mapOf("status" to "error", "error" to "x"), pending("auth").also { ShareState.finish("error", "x") }.value)
  }

  @Test
  fun validAcceptsOnlyTheAppsHttpsLoginLinkWithAnInvite() {
    val good = mapOf("appId" to "YOUR_WECHAT_APP_ID", "universalLink" to "https://www.app.example/wechat/")
    assertTrue(ShareState.valid(good + ("url" to "https://www.app.example/login?invite=A1")))
    // The URL is required, and changing only appId or universalLink away from the baseline also
    // fails.
    assertFalse(ShareState.valid(good))
    assertFalse(ShareState.valid(good + ("url" to "https://www.app.example/login?invite=A1") + ("appId" to "x")))
    assertFalse(ShareState.valid(good + ("url" to "https://www.app.example/login?invite=A1") + ("universalLink" to "x")))
    // Each URL differs from the accepted one in one respect: scheme, host, user info, port,
    // fragment, path, query key, a blank invite, or a space inside the invite.
    for (url in listOf(
      "http://www.app.example/login?invite=A1",
      "https://app.example/login?invite=A1",
      "https://user@www.app.example/login?invite=A1",
      "https://www.app.example:8443/login?invite=A1",
      "https://www.app.example/login?invite=A1#top",
      "https://www.app.example/signup?invite=A1",
      "https://www.app.example/login?ref=A1",
      "https://www.app.example/login?invite=%20",
      "https://www.app.example/login?invite=A 1",
    )) {
      // The URL is the assertion message, so a failing case names itself.
      assertFalse(url, ShareState.valid(good + ("url" to url)))
    }
  }
}

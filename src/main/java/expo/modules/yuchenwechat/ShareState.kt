/*
 * Holds one in-flight request at a time: a pending promise with its kind, owner, expected auth
 * state and a timeout runnable posted on the main-thread handler. finish and response both clear
 * this state and cancel the timeout before resolving, so each promise resolves at most once. valid
 * checks share options against fixed values.
 */
package expo.modules.yuchenwechat

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import expo.modules.kotlin.Promise
import java.net.URI

object ShareState {
  val handler = Handler(Looper.getMainLooper())
  @Volatile var pending: Promise? = null
  var owner: Any? = null
  var kind: String? = null
  var authState: String? = null
  var api: IWXAPI? = null
  var timeout: Runnable? = null

  fun finish(status: String, code: String) {
    // With nothing pending this returns at once, so a second call after resolution does nothing.
    val promise = pending ?: return
    // Auth requests report their reason under "error", other requests under "code"
    val key = if (kind == "auth") "error" else "code"
    pending = null
    owner = null
    kind = null
    authState = null
    timeout?.let { handler.removeCallbacks(it) }
    timeout = null
    promise.resolve(mapOf("status" to status, key to code))
  }

  fun response(resp: BaseResp) {
    // Anything is ignored unless an auth request is pending and the response is a SendAuth.Resp.
    if (pending == null || kind != "auth" || resp.type != ConstantsAPI.COMMAND_SENDAUTH || resp !is SendAuth.Resp) return
    // A state that differs from authState fails the request. For example, stored "a1" and received
    // "b2" resolve {status: error, error: auth_response_mismatch}.
    if (resp.state != authState) {
      finish("error", "auth_response_mismatch")
      return
    }
    when (resp.errCode) {
      BaseResp.ErrCode.ERR_OK ->
        if (resp.code.isNullOrBlank()) finish("error", "auth_code_missing")
        else {
          // This map is built here because finish carries only one reason field, while this result
          // also returns state.
          val result = mapOf("status" to "authorized", "code" to resp.code, "state" to resp.state)
          val promise = pending
          pending = null
          owner = null
          kind = null
          authState = null
          timeout?.let { handler.removeCallbacks(it) }
          timeout = null
          promise?.resolve(result)
        }

      // Any other code becomes a key such as sdk_response_-4 under "error".
      BaseResp.ErrCode.ERR_USER_CANCEL -> finish("cancelled", "sdk_user_cancel")
      else -> finish("error", "sdk_response_${resp.errCode}")
    }
  }

  fun valid(options: Map<String, String>): Boolean {
    if (options["appId"] != "YOUR_WECHAT_APP_ID" || options["universalLink"] != "https://www.app.example/wechat/") return false
    return try {
      // A missing url, or one that URI cannot parse, yields false.
      val rawUrl = options["url"] ?: return false
      val u = URI(rawUrl)
      // Only plain https login links with an invite code; no spaces, control characters or backslashes
      u.scheme == "https" && u.host == "www.app.example" && u.rawUserInfo == null && u.port == -1 && u.rawFragment == null && u.rawPath == "/login" &&
        !Uri.parse(rawUrl).getQueryParameter("invite").isNullOrBlank()
        && rawUrl.all { it > '\u0020' && it != '\\' }
    } catch (e: Exception) { false }
  }
}

/*
 * Connects a JavaScript layer to the WeChat OpenSDK so it can check installation, share a webpage
 * to a chat, open release mini programs for checkout and withdrawal receipts, and request
 * authorization. Each call first checks for a live activity and a null ShareState.pending. It then
 * builds or reuses an IWXAPI, registers the app ID and sends one request, reporting a status
 * string or null. shareWebpage and authorize do their work inside a runnable posted to
 * ShareState.handler and resolve their promise there, while the other calls return directly.
 */
package expo.modules.yuchenwechat

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

private const val APP_ID = "YOUR_WECHAT_APP_ID"

class YuchenWeChatModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("YuchenWeChat")
    AsyncFunction("isInstalled") {
      // Without a React context there is nothing to query, so the call reports false instead of
      // failing.
      val context = appContext.reactContext ?: return@AsyncFunction false
      WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true).isWXAppInstalled
    }
    AsyncFunction("shareWebpage") { payload: Map<String, String>, promise: Promise ->
      ShareState.handler.post {
        val activity = appContext.currentActivity
        val webpageUrl = payload["webpageUrl"]
        val title = payload["title"]
        // Every failure, including a missing webpageUrl or title, resolves null here, so only
        // "launched" signals success.
        if (activity == null || activity.isFinishing || activity.isDestroyed ||
          ShareState.pending != null || webpageUrl == null || title == null) {
          promise.resolve(null)
          return@post
        }
        try {
          val api = WXAPIFactory.createWXAPI(activity.applicationContext, APP_ID, true)
          if (!api.isWXAppInstalled || !api.registerApp(APP_ID)) {
            promise.resolve(null)
            return@post
          }
          val request = SendMessageToWX.Req().apply {
            message = WXMediaMessage(WXWebpageObject(webpageUrl)).apply {
              this.title = title
              description = payload["description"] ?: ""
              thumbData = invitationThumbnail(activity)
            }
            // The session scene sends the page to a chat rather than to Moments or favorites.
            scene = SendMessageToWX.Req.WXSceneSession
          }
          // Cached so later authorize and withdrawal calls reuse this registered instance.
          ShareState.api = api
          promise.resolve(if (api.sendReq(request)) "launched" else null)
        } catch (_: Exception) {
          promise.resolve(null)
        }
      }
    }

    AsyncFunction("launchMiniCheckout") { payload: Map<String, String> ->
      val activity = appContext.currentActivity
      // Missing keys become empty strings, which fail the patterns below.
      val userName = payload["userName"] ?: ""
      val path = payload["path"] ?: ""
      // Only virtual payment pages of a mini program account are accepted.
      if (!Regex("gh_[a-f0-9]{12}").matches(userName) ||
        !Regex(
          "pages/website-virtual-payment/index\\?website=XV[a-f0-9]{30}(&handoff=[0-9]{10}\\.[a-f0-9]{32}\\.[a-f0-9]{64})?",
        ).matches(path)) {
        // Reached when userName is not "gh_" plus exactly 12 lowercase hex digits, or the path
        // lacks "XV" plus 30 hex digits. Validation comes before the activity check, so a
        // malformed request is reported as such even without an activity.
        return@AsyncFunction "invalid_request"
      }
      if (activity == null || activity.isFinishing || activity.isDestroyed) {
        return@AsyncFunction "unavailable"
      }
      if (ShareState.pending != null) return@AsyncFunction "busy"
      // This instance is never cached in ShareState.api, so each checkout builds a fresh one.
      val api = try {
        val candidate = WXAPIFactory.createWXAPI(activity.applicationContext, APP_ID, true)
        if (!candidate.isWXAppInstalled) return@AsyncFunction "not_installed"
        if (!candidate.registerApp(APP_ID)) return@AsyncFunction "unavailable"
        candidate
      } catch (_: Exception) {
        return@AsyncFunction "unavailable"
      }
      val request = WXLaunchMiniProgram.Req().apply {
        this.userName = userName
        this.path = path
        miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
      }
      try {
        // A false result means WeChat was not opened, but a thrown exception leaves the outcome
        // unknown.
        if (api.sendReq(request)) "launched" else "unavailable"
      } catch (_: Exception) {
        // The request may already have reached WeChat.
        "handoff_unknown"
      }
    }

    AsyncFunction("launchWithdrawalMiniProgram") { ticket: String ->
      if (!Regex("[A-Za-z0-9_-]{43}").matches(ticket)) return@AsyncFunction "unavailable"
      val activity = appContext.currentActivity
      if (activity == null || activity.isFinishing || activity.isDestroyed ||
        ShareState.pending != null) {
        return@AsyncFunction "unavailable"
      }
      try {
        // Prefers the instance cached by an earlier call, registers it again, and then caches
        // whichever instance was used.
        val api = ShareState.api ?: WXAPIFactory.createWXAPI(
          activity.applicationContext,
          APP_ID,
          true,
        )
        if (!api.isWXAppInstalled) return@AsyncFunction "not_installed"
        if (!api.registerApp(APP_ID)) return@AsyncFunction "unavailable"
        ShareState.api = api
        if (api.sendReq(
            WXLaunchMiniProgram.Req().apply {
              userName = "YOUR_MINI_PROGRAM_USER_NAME"
              path = "pages/withdrawal-receipt/index?ticket=$ticket"
              miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
            },
          )
        ) "launched" else "unavailable"
      } catch (_: Exception) {
        "unavailable"
      }
    }

    AsyncFunction("authorize") { payload: Map<String, String>, promise: Promise ->
      ShareState.handler.post {
        val activity = appContext.currentActivity
        val scope = payload["scope"]
        // Unlike shareWebpage, failures resolve with status strings, and a missing scope counts as
        // "unavailable".
        if (activity == null || activity.isFinishing || activity.isDestroyed ||
          ShareState.pending != null || scope == null) {
          promise.resolve("unavailable")
          return@post
        }
        try {
          val api = ShareState.api ?: WXAPIFactory.createWXAPI(activity.applicationContext, APP_ID, true)
          if (!api.isWXAppInstalled) {
            promise.resolve("not_installed")
            return@post
          }
          if (!api.registerApp(APP_ID)) {
            promise.resolve("unavailable")
            return@post
          }
          ShareState.api = api
          val request = SendAuth.Req().apply {
            this.scope = scope
            // Passed through as given, so it is null when the payload has no "state" key.
            state = payload["state"]
          }
          promise.resolve(if (api.sendReq(request)) "launched" else "unavailable")
        } catch (_: Exception) {
          promise.resolve("unavailable")
        }
      }
    }
    OnDestroy {
      // Dropping the cached instance makes calls after destruction create and register their own.
      ShareState.handler.post {
        ShareState.api = null
      }
    }
  }
}

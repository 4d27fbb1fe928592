/*
 * Exercises the YuchenWeChat module through ModuleHost as the JavaScript layer would, with
 * WeChatApp supplying the WeChat package and provider only after install(). Every call idles the
 * main looper and requires the promise to have resolved. Results are then checked against what
 * WeChatApp recorded: share and auth requests, and mini program launches. Module results are
 * strings such as launched, unavailable, busy, not_installed, invalid_request and handoff_unknown,
 * or null for refused shares. ShareState is static, so reset() clears pending and api before each
 * test; otherwise one test's request or cached IWXAPI would leak into the next.
 */
package expo.modules.yuchenwechat

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.net.Uri
import android.os.Looper
import com.renvavel.bzpaipan.app.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.Promise
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wechatapp.WeChatApp

/**
 * A 43-character ticket the module accepts; one more character, or a trailing '=', is refused.
 */
private const val TICKET = "abcdefghijABCDEFGHIJ0123456789_-abcdefghijk"
/**
 * A checkout path the module accepts; dropping its last character makes the request invalid.
 */
private const val PATH = "pages/website-virtual-payment/index?website=XV0123456789abcdef0123456789abcd"
private val CHECKOUT = mapOf("userName" to "gh_0123456789ab", "path" to PATH)
private val PAGE = mapOf("webpageUrl" to "https://www.app.example/login?invite=A1", "title" to "Join me")
private val AUTH = mapOf("scope" to "snsapi_userinfo", "state" to "s1")

@RunWith(RobolectricTestRunner::class)
class YuchenWeChatModuleTest {
  // JUnit builds a new instance per test, so each test gets its own WeChatApp, activity and host,
  // and only ShareState's static fields carry over.
  private val wechat = WeChatApp()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val appContext = AppContext().apply {
    reactContext = activity.applicationContext
    currentActivity = activity
  }
  private val host = ModuleHost(File("expo-module.config.json"), appContext)

  @Before
  fun reset() {
    ShareState.pending = null
    ShareState.api = null
  }

  // Idling runs work the module posted to the main looper. The assertion catches a function that
  // never resolved, which would otherwise look like a null result.
  private fun call(function: String, vararg args: Any?): Any? {
    val promise = host.call("YuchenWeChat", function, *args)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(promise.resolved)
    return promise.value
  }

  @Test
  fun isInstalled() {
    assertEquals(false, call("isInstalled"))
    wechat.install()
    assertEquals(true, call("isInstalled"))
    // With reactContext cleared, isInstalled is expected to answer false even though WeChat is
    // installed.
    appContext.reactContext = null
    assertEquals(false, call("isInstalled"))
  }

  @Test
  fun shareWebpage() {
    wechat.install()
    assertEquals("launched", call("shareWebpage", PAGE))
    val request = wechat.requests().single() as SendMessageToWX.Req
    assertEquals("Join me", request.message.title)
    assertEquals(PAGE["webpageUrl"], (request.message.mediaObject as WXWebpageObject).webpageUrl)
    // The module attaches a non-empty thumbnail, read by invitationThumbnail from the app's
    // assets.
    assertTrue(request.message.thumbData.isNotEmpty())
    assertEquals(SendMessageToWX.Req.WXSceneSession, request.scene)
    // A successful share caches the IWXAPI in ShareState, which onDestroyDropsTheCachedApi relies
    // on.
    assertNotNull(ShareState.api)
  }

  @Test
  fun shareAndAuthorizeReportMissingFieldsBusyAndMissingWeChat() {
    // Before install(), share yields null and authorize yields not_installed. Each later case then
    // removes one obstacle and adds another.
    assertNull(call("shareWebpage", PAGE))
    assertEquals("not_installed", call("authorize", AUTH))
    wechat.install()
    assertNull(call("shareWebpage", PAGE - "title"))
    assertNull(call("shareWebpage", PAGE - "webpageUrl"))
    assertEquals("unavailable", call("authorize", AUTH - "scope"))
    // Any pending promise, whatever its kind, blocks new shares and authorizations.
    ShareState.pending = Promise()
    assertNull(call("shareWebpage", PAGE))
    assertEquals("unavailable", call("authorize", AUTH))
    ShareState.pending = null
    // A finishing activity also refuses the share, and across all these cases no request reaches
    // WeChat.
    activity.finish()
    assertNull(call("shareWebpage", PAGE))
    assertTrue(wechat.requests().isEmpty())
  }

  @Test
  fun launchMiniCheckout() {
    wechat.install()
    assertEquals("launched", call("launchMiniCheckout", CHECKOUT))
    // The provider records userName, path and type from the SDK's query arguments.
    assertEquals("gh_0123456789ab $PATH 0", wechat.miniProgramLaunches.single().run { "$userName $path $type" })
    // A handoff suffix of ten digits, 32 characters and 64 characters, joined by dots, is
    // accepted; "&handoff=1" below is not.
    val handoff = "$PATH&handoff=0123456789.${"a".repeat(32)}.${"b".repeat(64)}"
    assertEquals("launched", call("launchMiniCheckout", CHECKOUT + ("path" to handoff)))
  }

  @Test
  fun launchMiniCheckoutChecksTheRequestBeforeActivityBusyAndInstall() {
    // Validation comes first: with no current activity, malformed requests still get
    // invalid_request rather than unavailable.
    appContext.currentActivity = null
    // Upper-case letters in userName, a path one character short and a malformed handoff each fail
    // validation.
    for (bad in listOf("userName" to "gh_0123456789AB", "path" to PATH.dropLast(1), "path" to "$PATH&handoff=1")) {
      assertEquals("invalid_request", call("launchMiniCheckout", CHECKOUT + bad))
    }
    assertEquals("unavailable", call("launchMiniCheckout", CHECKOUT))
    appContext.currentActivity = activity
    // Checks then run in order (activity, busy, install), and each step clears the previous
    // blocker to reach the next.
    ShareState.pending = Promise()
    assertEquals("busy", call("launchMiniCheckout", CHECKOUT))
    ShareState.pending = null
    assertEquals("not_installed", call("launchMiniCheckout", CHECKOUT))
    wechat.install()
    // A provider that throws on every query is registered under the SDK's authority, so the launch
    // outcome cannot be known and the module reports handoff_unknown instead of launched.
    Robolectric.setupContentProvider(Failing::class.java, "com.tencent.mm.sdk.comm.provider")
    assertEquals("handoff_unknown", call("launchMiniCheckout", CHECKOUT))
  }

  @Test
  fun launchWithdrawalMiniProgram() {
    wechat.install()
    assertEquals("launched", call("launchWithdrawalMiniProgram", TICKET))
    assertEquals("pages/withdrawal-receipt/index?ticket=$TICKET", wechat.miniProgramLaunches.single().path)
    // A second launch is expected to reuse the same cached IWXAPI rather than create another.
    val api = ShareState.api
    assertEquals("launched", call("launchWithdrawalMiniProgram", TICKET))
    assertSame(api, ShareState.api)
  }

  @Test
  fun launchWithdrawalMiniProgramRefusesMalformedTicketsAndMissingWeChat() {
    assertEquals("not_installed", call("launchWithdrawalMiniProgram", TICKET))
    wechat.install()
    // Malformed tickets come back as unavailable, not invalid_request, and no launch reaches
    // WeChat.
    assertEquals("unavailable", call("launchWithdrawalMiniProgram", TICKET + "a"))
    assertEquals("unavailable", call("launchWithdrawalMiniProgram", TICKET.dropLast(1) + "="))
    assertTrue(wechat.miniProgramLaunches.isEmpty())
  }

  @Test
  fun authorize() {
    wechat.install()
    assertEquals("launched", call("authorize", AUTH))
    val request = wechat.requests().single() as SendAuth.Req
    assertEquals("snsapi_userinfo s1", "${request.scope} ${request.state}")
  }

  @Test
  fun onDestroyDropsTheCachedApi() {
    wechat.install()
    call("shareWebpage", PAGE)
    val cached = ShareState.api
    // OnDestroy clears the cache, and a later call builds a new IWXAPI rather than reusing the old
    // one.
    host.destroy()
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(ShareState.api)
    assertEquals("launched", call("launchWithdrawalMiniProgram", TICKET))
    assertNotSame(cached, ShareState.api)
  }

  @Test
  fun weChatsAnswerReachesShareStateThroughTheEntryActivity() {
    wechat.install()
    call("authorize", AUTH)
    // The test installs its own promise as the pending auth request with state "s1", so the
    // answer's result can be read directly.
    val promise = Promise()
    ShareState.pending = promise
    ShareState.kind = "auth"
    ShareState.authState = "s1"
    // The activity starts without WeChat's intent and receives it through newIntent, so the answer
    // arrives on the new-intent path rather than at launch.
    val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup()
    entry.newIntent(wechat.answerAuth("code-1", "s1"))
    assertEquals(mapOf("status" to "authorized", "code" to "code-1", "state" to "s1"), promise.value)
    assertTrue(entry.get().isFinishing)
  }

  @Test
  fun entryActivityFinishesWithoutACachedApi() {
    wechat.install()
    ShareState.pending = Promise()
    ShareState.kind = "auth"
    // With api cleared by reset(), the entry activity is expected to finish without handling the
    // answer, leaving the pending promise unresolved.
    val entry = Robolectric.buildActivity(WXEntryActivity::class.java, wechat.answerAuth("code-1", null)).setup()
    assertTrue(entry.get().isFinishing)
    assertFalse(ShareState.pending!!.resolved)
  }

  @Test
  fun invitationThumbnailKeepsOneTo32768Bytes() {
    // Builds a one-entry APK holding the given bytes as the invite thumbnail, or an unrelated
    // asset when bytes is null, and points a context wrapper's assets at it.
    fun thumbnail(bytes: ByteArray?): ByteArray? {
      val apk = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
      ZipOutputStream(apk.outputStream()).use { zip ->
        zip.putNextEntry(ZipEntry(if (bytes == null) "assets/other" else "assets/yuchen_invite_thumbnail.jpg"))
        zip.write(bytes ?: ByteArray(1))
      }
      // AssetManager's no-argument constructor and addAssetPath are not public API, so they are
      // reached by reflection.
      val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
      AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
      return invitationThumbnail(object : ContextWrapper(activity) {
        override fun getAssets() = assets
      })
    }
    // Exactly 32768 bytes is kept, while 32769 bytes, an empty file and a missing asset all give
    // null.
    assertEquals(32768, thumbnail(ByteArray(32768))?.size)
    assertNull(thumbnail(ByteArray(32769)))
    assertNull(thumbnail(ByteArray(0)))
    assertNull(thumbnail(null))
  }

  // A provider whose query always throws, used to make the SDK's mini program launch fail.
  class Failing : ContentProvider() {
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = throw IllegalStateException()
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
  }
}

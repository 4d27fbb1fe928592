/*
 * The start, run with: mvn -q test -Dtest=StartExample
 * Does the host's part on a Robolectric phone with the WeChat stand-in installed: loads the module
 * that expo-module.config.json names, calls each function by name as the JavaScript layer would,
 * and prints each result with what WeChat received.
 */
package expo.modules.yuchenwechat

import android.app.Activity
import android.os.Looper
import com.renvavel.bzpaipan.app.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wechatapp.WeChatApp

@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    // WeChatApp is installed first, so isInstalled reports true and the launches below reach its
    // recording provider.
    val wechat = WeChatApp().install()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // The host reads module class names from expo-module.config.json in the working directory and
    // gives each module this AppContext, so the module sees the activity as both context and
    // current activity.
    val host = ModuleHost(
      File("expo-module.config.json"),
      AppContext().apply {
        reactContext = activity.applicationContext
        currentActivity = activity
      },
    )
    // The main looper is idled before printing, since work posted there would otherwise leave the
    // promise unresolved and its value null.
    fun call(function: String, vararg args: Any?) {
      val promise = host.call("YuchenWeChat", function, *args)
      shadowOf(Looper.getMainLooper()).idle()
      println("$function -> ${promise.value}")
    }

    call("isInstalled")
    call("shareWebpage", mapOf("webpageUrl" to "https://www.app.example/login?invite=A1B2", "title" to "Join me"))
    (wechat.requests().single() as SendMessageToWX.Req).message.let {
      println("  WeChat got: ${it.title} ${(it.mediaObject as WXWebpageObject).webpageUrl}, thumbnail ${it.thumbData.size} bytes")
    }
    val path = "pages/website-virtual-payment/index?website=XV0123456789abcdef0123456789abcd"
    call("launchMiniCheckout", mapOf("userName" to "gh_0123456789ab", "path" to path))
    println("  WeChat got: ${wechat.miniProgramLaunches.last()}")
    // The ticket is passed as a bare string, not a map, matching a one-argument AsyncFunction.
    call("launchWithdrawalMiniProgram", "abcdefghijABCDEFGHIJ0123456789_-abcdefghijk")
    println("  WeChat got: ${wechat.miniProgramLaunches.last()}")
    call("authorize", mapOf("scope" to "snsapi_userinfo", "state" to "s1"))
    (wechat.requests().single() as SendAuth.Req).let { println("  WeChat got: scope ${it.scope}, state ${it.state}") }

    // The intent from answerAuth carries WeChat's response. Launching WXEntryActivity with it
    // hands the answer to ShareState, after which the activity is expected to finish.
    val entry = Robolectric.buildActivity(WXEntryActivity::class.java, wechat.answerAuth("code-1", "s1")).setup().get()
    println("WeChat answered the authorization; WXEntryActivity finished: ${entry.isFinishing}")
    // destroy() runs the module's OnDestroy. Idling lets any posted cleanup run before the cached
    // api is printed, which the module tests expect to be null.
    host.destroy()
    shadowOf(Looper.getMainLooper()).idle()
    println("Module destroyed; cached IWXAPI: ${ShareState.api}")
  }
}

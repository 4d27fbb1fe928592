/*
 * The start: does the host's part and no more. On a Robolectric phone with the WeChat stand-in
 * installed, it loads the module that expo-module.config.json names, calls each function by name
 * as the JavaScript layer would, and prints what each returned and what WeChat received.
 * Run it with: mvn -q test -Dtest=StartExample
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
    val wechat = WeChatApp().install()
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val appContext = AppContext().apply {
      reactContext = activity.applicationContext
      currentActivity = activity
    }
    val host = ModuleHost(File("expo-module.config.json"), appContext)
    fun call(function: String, vararg args: Any?): Any? {
      val promise = host.call("YuchenWeChat", function, *args)
      shadowOf(Looper.getMainLooper()).idle()
      return promise.value
    }

    println("isInstalled() -> ${call("isInstalled")}")

    val share = call(
      "shareWebpage",
      mapOf("webpageUrl" to "https://www.app.example/login?invite=A1B2C3", "title" to "Join me", "description" to "An invitation"),
    )
    println("shareWebpage(...) -> $share")
    (wechat.requests().single() as SendMessageToWX.Req).let {
      val page = it.message.mediaObject as WXWebpageObject
      println("  WeChat received: title=${it.message.title} url=${page.webpageUrl} thumbnail=${it.message.thumbData.size} bytes scene=${it.scene}")
    }

    val checkout = call(
      "launchMiniCheckout",
      mapOf("userName" to "gh_0123456789ab", "path" to "pages/website-virtual-payment/index?website=XV" + "0123456789abcdef0123456789abcd"),
    )
    println("launchMiniCheckout(...) -> $checkout")
    println("  WeChat received: ${wechat.miniProgramLaunches.last()}")

    val withdrawal = call("launchWithdrawalMiniProgram", "abcdefghijABCDEFGHIJ0123456789_-abcdefghijk")
    println("launchWithdrawalMiniProgram(...) -> $withdrawal")
    println("  WeChat received: ${wechat.miniProgramLaunches.last()}")

    println("authorize(...) -> ${call("authorize", mapOf("scope" to "snsapi_userinfo", "state" to "s1"))}")
    (wechat.requests().single() as SendAuth.Req).let {
      println("  WeChat received: scope=${it.scope} state=${it.state}")
    }

    val answer = wechat.answerAuth("wechat-code", "s1")
    val entry = Robolectric.buildActivity(WXEntryActivity::class.java, answer).setup().get()
    println("WeChat answered the authorization; WXEntryActivity finished: ${entry.isFinishing}")

    host.destroy()
    shadowOf(Looper.getMainLooper()).idle()
    println("module destroyed; cached IWXAPI: ${ShareState.api}")
  }
}

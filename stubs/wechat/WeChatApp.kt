/*
 * Stand-in for the WeChat app on a Robolectric phone, where WeChat itself can't be had. install()
 * puts the package com.tencent.mm on the phone, signed with the certificate that the OpenSDK checks
 * (read from the SDK), and serves the content provider that the SDK queries. It records what the
 * SDK asks of it, and answers an authorization back to the app's .wxapi.WXEntryActivity through
 * the SDK's own message channel. Without install() the SDK sees no WeChat.
 */
package wechatapp

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.constants.ConstantsAPI.WXApp.WXAPP_MSG_ENTRY_CLASSNAME
import com.tencent.mm.opensdk.constants.ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

data class MiniProgramLaunch(val userName: String?, val path: String?, val type: String?)

class WeChatApp(private val app: Application = RuntimeEnvironment.getApplication()) {
  private lateinit var provider: Provider

  /** The mini programs that the SDK asked WeChat to open, oldest first. */
  val miniProgramLaunches: List<MiniProgramLaunch> get() = provider.launches

  fun install(): WeChatApp {
    val certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
      .apply { isAccessible = true }.get(null) as String
    shadowOf(app.packageManager).installPackage(
      PackageInfo().apply {
        packageName = WXAPP_PACKAGE_NAME
        signatures = arrayOf(Signature(certificate))
        applicationInfo = ApplicationInfo().apply { packageName = WXAPP_PACKAGE_NAME }
        activities = arrayOf(
          ActivityInfo().apply {
            packageName = WXAPP_PACKAGE_NAME
            name = WXAPP_MSG_ENTRY_CLASSNAME
          },
        )
      },
    )
    provider = Robolectric.setupContentProvider(Provider::class.java, "com.tencent.mm.sdk.comm.provider")
    return this
  }

  /** The share and auth requests that the SDK started WeChat's entry activity with, oldest first. */
  fun requests(): List<BaseReq> = generateSequence { shadowOf(app).nextStartedActivity }
    .filter { it.component?.className == WXAPP_MSG_ENTRY_CLASSNAME }
    .mapNotNull {
      val extras = it.extras ?: Bundle()
      when (extras.getInt("_wxapi_command_type")) {
        ConstantsAPI.COMMAND_SENDAUTH -> SendAuth.Req(extras)
        ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> SendMessageToWX.Req(extras)
        else -> null
      }
    }.toList()

  /** Answers an authorization as WeChat does, and returns the intent that starts the app's entry activity. */
  fun answerAuth(code: String?, state: String?, errCode: Int = BaseResp.ErrCode.ERR_OK): Intent {
    val bundle = Bundle()
    SendAuth.Resp().also {
      it.code = code
      it.state = state
      it.errCode = errCode
    }.toBundle(bundle)
    bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    val wechat = object : ContextWrapper(app) {
      override fun getPackageName() = WXAPP_PACKAGE_NAME
    }
    MMessageActV2.send(
      wechat,
      MMessageActV2.Args().also {
        it.targetPkgName = app.packageName
        it.content = "weixin://sendresp?package=${app.packageName}"
        it.bundle = bundle
      },
    )
    return shadowOf(app).nextStartedActivity
  }

  class Provider : ContentProvider() {
    val launches = mutableListOf<MiniProgramLaunch>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
      // The SDK passes appId, userName, path, type and extData.
      if (uri.lastPathSegment == "launchWXMiniprogram" && args != null) {
        launches += MiniProgramLaunch(args[1], args[2], args[3])
      }
      return null
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  }
}

/*
 * Hands each intent that reaches this activity to ShareState.api, with this activity as the event
 * handler. Any response goes to ShareState.response, and the activity always closes itself.
 */
package com.renvavel.bzpaipan.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import expo.modules.yuchenwechat.ShareState

class WXEntryActivity : Activity(), IWXAPIEventHandler {
  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    consume(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    consume(intent)
  }

  private fun consume(intent: Intent) {
    try {
      // A null api skips handling, but the finally block still closes the activity.
      ShareState.api?.handleIntent(intent, this)
    } catch (e: Exception) {
    } finally {
      finish()
    }
  }

  override fun onReq(req: BaseReq) {
    finish()
  }

  override fun onResp(resp: BaseResp) {
    ShareState.response(resp)
    finish()
  }
}

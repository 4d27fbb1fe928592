/*
 * Loads the bundled invitation thumbnail from assets for sharing. It returns null when the file
 * can't be read, is empty, or is larger than 32 * 1024 = 32768 bytes.
 */
package expo.modules.yuchenwechat

import android.content.Context
import java.io.IOException

private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

private const val WITHDRAWAL_MINI_PROGRAM_ORIGINAL_ID = "YOUR_MINI_PROGRAM_ORIGINAL_ID"

private const val SHARE_THUMBNAIL_MAX_BYTES = 32 * 1024

internal fun invitationThumbnail(context: Context): ByteArray? {
  val bytes = try {
    context.assets.open("yuchen_invite_thumbnail.jpg").use { it.readBytes() }
  } catch (e: IOException) {
    return null
  }
  return bytes.takeIf { it.size in 1..SHARE_THUMBNAIL_MAX_BYTES }
}

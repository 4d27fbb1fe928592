/*
 * Stand-in for Expo's module runtime (React Native does not run on the JVM): the app context that
 * modules read, and the host that loads the modules an expo-module.config.json names and calls
 * their functions by name with the JavaScript layer's arguments.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONObject

class AppContext {
  var reactContext: Context? = null
  var currentActivity: Activity? = null
}

class ModuleHost(config: File, val appContext: AppContext) {
  private val definitions = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules").let { names ->
    (0 until names.length()).map {
      val module = Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      module.definition()
    }
  }.associateBy { it.name }

  /** Calls an async function; the returned promise holds what it returned or resolved. */
  fun call(module: String, function: String, vararg args: Any?): Promise =
    Promise().also { definitions.getValue(module).functions.getValue(function)(args.toList(), it) }

  fun destroy() = definitions.values.forEach { it.onDestroy?.invoke() }
}

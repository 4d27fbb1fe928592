/*
 * Stand-in for Expo's module runtime (React Native does not run on the JVM): a native module and
 * the definition it builds of its name, async functions and OnDestroy body.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  var appContext = AppContext()

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, (List<Any?>, Promise) -> Unit>,
  val onDestroy: (() -> Unit)?,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  private var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { _, promise -> promise.resolve(body()) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <A> AsyncFunction(name: String, body: (A) -> Any?) {
    functions[name] = { args, promise -> promise.resolve(body(args[0] as A)) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <A> AsyncFunction(name: String, body: (A, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args[0] as A, promise) }
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name, functions, onDestroy)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()

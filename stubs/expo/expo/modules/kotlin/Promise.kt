/*
 * Stand-in for Expo's module runtime (React Native does not run on the JVM): a promise handed to
 * an async function, which keeps the value it was resolved with.
 */
package expo.modules.kotlin

class Promise {
  var resolved = false
    private set
  var value: Any? = null
    private set

  fun resolve(value: Any?) {
    check(!resolved) { "promise resolved twice" }
    resolved = true
    this.value = value
  }
}

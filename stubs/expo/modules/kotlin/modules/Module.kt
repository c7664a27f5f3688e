// Stand-in for Expo modules core's Module: a native module whose definition() the host reads
// (see ModuleHost) and whose sendEvent reaches the host's listener.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  /** Set by the host: receives each event with its body. */
  var eventListener: ((name: String, body: Map<String, Any?>) -> Unit)? = null

  fun sendEvent(name: String, body: Map<String, Any?>) {
    eventListener?.invoke(name, body)
  }

  abstract fun definition(): ModuleDefinitionData
}

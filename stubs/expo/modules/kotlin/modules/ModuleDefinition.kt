// Stand-in for Expo modules core's ModuleDefinition DSL: it records the name, lifecycle blocks and
// functions of a module, with the types of each function's arguments. Events are declared for JS
// only: the host hands on every sendEvent. AsyncFunction and Function differ only in JS: here
// both run at once on the caller's thread.
package expo.modules.kotlin.modules

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class FunctionDefinition(
  val argTypes: List<KType>,
  val body: (List<Any?>) -> Any?,
)

class ModuleDefinitionData(
  val name: String,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
  val functions: Map<String, FunctionDefinition>,
)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name = ""
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}
  private val functions = mutableMapOf<String, FunctionDefinition>()

  fun Name(name: String) {
    this.name = name
  }

  @Suppress("UNUSED_PARAMETER")
  fun Events(vararg names: String) {}

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  @PublishedApi internal fun add(name: String, argTypes: List<KType>, body: (List<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(argTypes, body)
  }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, emptyList()) { body() }

  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  fun Function(name: String, body: () -> Any?) = AsyncFunction(name, body)

  /**
   * Only the zero- and two-argument forms of Function, and up to two arguments for AsyncFunction,
   * exist here, where Expo's builder takes more.
   */
  inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    AsyncFunction(name, body)

  fun build() = ModuleDefinitionData(name, onCreate, onDestroy, functions.toMap())
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

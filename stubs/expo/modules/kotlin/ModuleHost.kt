// Stand-in for the Expo host's part, which no served artifact holds: it creates the modules that
// expo-module.config.json registers, runs OnCreate and OnDestroy, calls a function by name with
// JS values (numbers as Double, objects as Map, made into a Record through its @Field properties;
// a missing trailing argument is null) and hands each sendEvent to its listener. A function that
// throws, as a rejected promise would, throws its CodedException to the caller.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.io.File
import kotlin.reflect.KClass
import org.json.JSONObject

class ModuleHost(val module: Module, reactContext: Context?) {
  private val definition = module.apply { appContext = AppContext(reactContext) }.definition()

  val name: String get() = definition.name

  fun setEventListener(listener: (name: String, body: Map<String, Any?>) -> Unit) {
    module.eventListener = listener
  }

  fun create() = definition.onCreate()

  fun destroy() = definition.onDestroy()

  fun call(function: String, vararg args: Any?): Any? {
    val f = definition.functions[function] ?: throw IllegalArgumentException("$name has no function '$function'")
    return f.body(f.argTypes.mapIndexed { i, type -> fromJs(args.getOrNull(i), (type.classifier as? KClass<*>)?.java) })
  }

  companion object {
    /** The Android modules that an expo-module.config.json registers, each created as the host does. */
    fun load(config: File, reactContext: Context?): List<ModuleHost> {
      val modules = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
      return (0 until modules.length()).map {
        ModuleHost(Class.forName(modules.getString(it)).getDeclaredConstructor().newInstance() as Module, reactContext)
      }
    }

    private fun fromJs(value: Any?, type: Class<*>?): Any? {
      // Only a Map given for a Record parameter is converted, and a number stays a Double, unlike
      // Expo, which converts each argument to the declared Kotlin type.
      if (value !is Map<*, *> || type == null || !Record::class.java.isAssignableFrom(type)) return value
      val record = type.getDeclaredConstructor().newInstance()
      for (field in type.declaredFields) {
        if (field.getAnnotation(Field::class.java) == null || !value.containsKey(field.name)) continue
        field.isAccessible = true
        field.set(record, fromJs(value[field.name], field.type))
      }
      return record
    }
  }
}

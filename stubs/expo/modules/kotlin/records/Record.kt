// Stand-in for Expo modules core's Record: a JS object turned into a Kotlin one through its
// @Field properties (see ModuleHost).
package expo.modules.kotlin.records

interface Record

/** Marks a Record property that a JS object's key of the same name fills. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field

// Stand-in for the UI engine's method call (the engine is not here).
package P

class P_2(val f: String, val arguments: Map<String, Any?>) {
  @Suppress("UNCHECKED_CAST")
  fun <T> j(key: String): T? = arguments[key] as T?
}

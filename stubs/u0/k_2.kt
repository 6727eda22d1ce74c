// Stand-in for the UI engine's reply: c answers a value, b "not implemented".
package u0

interface k_2 {
  fun c(value: Any?)
  fun b()
}

// Stand-in for the UI engine's method-call handler type.
package v0

interface k_2 {
  fun c(call: P.P_2, result: u0.k_2)
}

/*
 * Posts a print outcome as an ok/message map to result.c, always on the UI thread.
 */
package app.channel

import android.app.Activity
import u0.k_2

class PrintResultReporter(val activity: Activity, val result: k_2) {
  fun report(ok: Boolean, message: String) {
    activity.runOnUiThread { result.c(mapOf("ok" to ok, "message" to message)) }
  }
}

/*
 * Writes the bytes straight to a file path, such as a serial device node, on the calling thread.
 * Any exception becomes a failure report that carries its message.
 */
package tasks

import app.channel.PrintResultReporter
import com.richardsoneller.quiosque_app.MainActivity
import java.io.File
import u0.k_2

class SerialPrintTask(val path: String, val activity: MainActivity, val bytes: ByteArray, val result: k_2, unused: Int) :
    Runnable {
  override fun run() {
    val reporter = PrintResultReporter(activity, result)
    try {
      File(path).writeBytes(bytes)
    } catch (e: Exception) {
      return reporter.report(false, "Falha ao imprimir em $path: ${e.message}")
    }
    reporter.report(true, "Impresso.")
  }
}

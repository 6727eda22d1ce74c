/*
 * Sends a byte buffer to a USB printer and reports the outcome exactly once. It opens the device
 * and takes the first interface that has a bulk OUT endpoint. It claims that interface and pushes
 * the bytes in as many bulk transfers as needed. Then it releases the interface and closes the
 * connection before reporting.
 */
package app.channel

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.richardsoneller.quiosque_app.MainActivity

/** timeout: for each bulk transfer, in ms, 0 for none. */
class UsbPrintTask(val activity: MainActivity, val usb: UsbManager, val device: UsbDevice, val bytes: ByteArray,
    val reporter: PrintResultReporter, val timeout: Int) : Runnable {
  override fun run() {
    // When openDevice gives null, nothing is open, so reporting is the only step left.
    val conn = usb.openDevice(device) ?: return reporter.report(false, "Falha ao abrir a impressora USB.")
    val intf = (0 until device.interfaceCount).map { device.getInterface(it) }
        .firstOrNull { MainActivity.findBulkOutEndpoint(it) != null }
    val error = when {
      intf == null -> "Impressora USB sem endpoint bulk OUT."
      // Passing true lets Android detach a kernel driver that holds the interface.
      !conn.claimInterface(intf, true) -> "Falha ao reservar a interface USB."
      else -> {
        val endpoint = MainActivity.findBulkOutEndpoint(intf)
        var sent = 0
        while (sent < bytes.size) {
          // Each transfer resumes at offset sent. A result of 0 or a negative error stops the loop
          // with sent short, which produces the failure message. For example, 10 bytes accepted as
          // 6 and then 4 end with sent at 10.
          sent += conn.bulkTransfer(endpoint, bytes, sent, bytes.size - sent, timeout).takeIf { it > 0 } ?: break
        }
        conn.releaseInterface(intf)
        if (sent < bytes.size) "Falha na transferência USB." else null
      }
    }
    // This runs on every path after a successful open, including a missing endpoint or a failed
    // claim.
    conn.close()
    reporter.report(error == null, error ?: "Impresso.")
  }
}

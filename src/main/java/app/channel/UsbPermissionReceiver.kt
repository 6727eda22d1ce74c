/*
 * Waits for the answer to a USB permission request and acts on it once: it unregisters itself on
 * the first broadcast it gets. If permission was granted, it starts a UsbPrintTask. Otherwise,
 * including when the extra is missing, it reports a denial.
 */
package app.channel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.richardsoneller.quiosque_app.MainActivity

class UsbPermissionReceiver(val activity: MainActivity, val usb: UsbManager, val device: UsbDevice,
    val reporter: PrintResultReporter, val bytes: ByteArray) : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    activity.unregisterReceiver(this)
    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
      // A timeout of 0 lets each transfer wait without limit. The new thread keeps that blocking
      // work off the main thread, where onReceive runs.
      Thread(UsbPrintTask(activity, usb, device, bytes, reporter, 0)).start()
    } else {
      reporter.report(false, "Permissão USB negada.")
    }
  }
}

/*
 * Handles string commands for a kiosk activity. The constructor's route picks one of two command
 * sets. Route 0 enters or leaves lock task mode and can close the app. Any other route lists USB
 * devices and serial device nodes, reports build details, or sends a byte array to a USB or serial
 * printer. USB printing starts a UsbPrintTask thread at once when permission is already held;
 * otherwise it registers a UsbPermissionReceiver and asks UsbManager for permission. Serial
 * printing runs on its own SerialPrintTask thread.
 */
package app.channel

import P.P_2
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Build
import com.richardsoneller.quiosque_app.MainActivity
import java.io.File
import tasks.SerialPrintTask
import v0.k_2

class PrinterChannelHandler(
    val activity: MainActivity,
    val route: Int
) : k_2 {
  override fun c(call: P_2, result: u0.k_2) {
    when (route) {
      0 -> { // modo quiosque
        when (call.f) {
          "startLock" -> {
            // Any exception from startLockTask is swallowed, so result.c is reached whether or not
            // lock mode started.
            try { activity.startLockTask() } catch (e: Exception) {}
            result.c(null)
          }
          "exitApp" -> {
            // Any exception from stopLockTask is ignored so that finishAndRemoveTask still runs.
            try { activity.stopLockTask() } catch (e: Exception) {}
            activity.finishAndRemoveTask()
            result.c(null)
          }
          else -> result.b()
        }
      }
      else -> { // impressora
        when (call.f) {
          "listUsb" -> {
            val usb = activity.getSystemService(Context.USB_SERVICE) as UsbManager
            // Each device becomes a map. isPrinter is true if any interface reports the USB
            // printer class. canPrint is true if MainActivity.findBulkOutEndpoint finds a bulk OUT
            // endpoint on any interface.
            val out = usb.deviceList.values.map { d ->
              val ifaces = (0 until d.interfaceCount).map { i ->
                val intf = d.getInterface(i)
                mapOf(
                    "class" to intf.interfaceClass,
                    "subclass" to intf.interfaceSubclass,
                    "endpoints" to intf.endpointCount,
                    "bulkOut" to (MainActivity.findBulkOutEndpoint(intf) != null)
                )
              }
              // A failure reading manufacturerName or productName becomes null instead of aborting
              // the whole listing.
              mapOf(
                  "deviceName" to d.deviceName,
                  "vendorId" to d.vendorId,
                  "productId" to d.productId,
                  "deviceClass" to d.deviceClass,
                  "manufacturer" to (try { d.manufacturerName } catch (e: Exception) { null }),
                  "product" to (try { d.productName } catch (e: Exception) { null }),
                  "hasPermission" to usb.hasPermission(d),
                  "isPrinter" to ifaces.any { it["class"] == UsbConstants.USB_CLASS_PRINTER },
                  "canPrint" to ifaces.any { it["bulkOut"] == true },
                  "interfaces" to ifaces
              )
            }
            result.c(out)
          }
          "printUsb" -> {
            // Missing ids default to -1, which "%04x" formats as ffffffff in the not-found message
            // below.
            val vid = call.j<Int>("vendorId") ?: -1
            val pid = call.j<Int>("productId") ?: -1
            val bytes = call.j<ByteArray>("bytes") ?: ByteArray(0)
            val reporter = PrintResultReporter(activity, result)
            val usb = activity.getSystemService(Context.USB_SERVICE) as UsbManager
            // The first device matching both ids is used, so with two identical printers attached,
            // deviceList order decides which one prints.
            val device = usb.deviceList.values.find { it.vendorId == vid && it.productId == pid }
            if (device == null) {
              reporter.report(false, "Impressora USB não encontrada (${"%04x".format(vid)}:${"%04x".format(pid)}).")
            } else if (usb.hasPermission(device)) {
              Thread(UsbPrintTask(activity, usb, device, bytes, reporter, 0)).start()
            } else {
              val receiver = UsbPermissionReceiver(activity, usb, device, reporter, bytes)
              // Android 13+ exige declarar se o receiver é exportado.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver,
                    IntentFilter(activity.usbPermissionAction), Context.RECEIVER_EXPORTED)
              } else {
                activity.registerReceiver(receiver, IntentFilter(activity.usbPermissionAction))
              }
              // On Android 12 and later, the PendingIntent must be mutable so the system can add
              // the device and the grant result as extras; older versions take no flag here.
              val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
              // Intent explícito (com pacote).
              val pi = PendingIntent.getBroadcast(
                  activity, 0,
                  Intent(activity.usbPermissionAction).setPackage(activity.packageName), flags)
              // No reply is made on this path; the receiver holds the reporter and the bytes for
              // when the permission broadcast arrives.
              usb.requestPermission(device, pi)
            }
          }
          "printSerial" -> {
            val path = call.j<String>("path") ?: ""
            val bytes = call.j<ByteArray>("bytes") ?: ByteArray(0)
            // The serial task gets result directly rather than a PrintResultReporter, and an empty
            // path or byte array is passed on unchecked.
            Thread(SerialPrintTask(path, activity, bytes, result, 8)).start()
          }
          "listSerial" -> {
            val roots = listOf("ttyS", "ttyUSB", "ttyACM", "ttyHS", "ttyXRUSB", "ttyGS", "ttyFIQ")
            // If /dev cannot be listed, the list is empty. Nodes are sorted by name with digits
            // removed, then by those digits as a number, so ttyS2 comes before ttyS10. A name
            // without digits counts as 0.
            val nodes = (File("/dev").listFiles()?.filter { f -> roots.any { f.name.startsWith(it) } }
                ?.sortedWith(compareBy({ it.name.replace(Regex("[0-9]"), "") }, { it.name.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }))
                ?: emptyList())
                .map { f -> mapOf("path" to f.absolutePath, "canRead" to f.canRead(), "canWrite" to f.canWrite()) }
            result.c(nodes)
          }
          "deviceInfo" -> {
            result.c(mapOf(
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "device" to Build.DEVICE,
                "android" to Build.VERSION.RELEASE,
                "sdk" to Build.VERSION.SDK_INT
            ))
          }
          else -> result.b()
        }
      }
    }
  }
}

/*
 * Drives MainActivity under Robolectric the way the UI engine would. Engine builds the activity,
 * sends a method call to a named channel and polls for the reply. The Printer shadow plays a USB
 * printer and records every bulk transfer. The tests cover kiosk lock mode, device and port
 * listings, methods a channel does not handle, USB printing with and without permission, and
 * serial printing.
 */
import android.app.ActivityManager
import android.content.Intent
import android.hardware.usb.*
import android.os.Looper
import com.richardsoneller.quiosque_app.MainActivity
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** Plays the UI engine: starts the app, sends calls, keeps the reply (Unit till it comes). */
@RunWith(RobolectricTestRunner::class)
abstract class Engine : u0.k_2 {
  val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /**
   * Unit means no reply yet, because null is itself a real reply, for example to startLock.
   */
  var reply: Any? = Unit

  override fun c(value: Any?) { reply = value }
  override fun b() { reply = "not implemented" }

  fun send(channel: String, method: String, vararg args: Pair<String, Any?>): Any? {
    // Cleared before each call, so the previous test step's reply is never taken as this one's.
    reply = Unit
    app.channels[channel]!!.c(P.P_2(method, mapOf(*args)), this)
    return await()
  }

  fun await(): Any? {
    // Polls up to 100 times at 20 ms, about 2 s in all. Each round idles the main looper so that
    // replies posted through runOnUiThread by worker threads are delivered. On timeout the value
    // stays Unit.
    repeat(100) { if (reply == Unit) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
    return reply
  }
}

class Example : Engine() {
  @Test
  fun run() {
    // Only prints the replies and asserts nothing.
    for (method in listOf("deviceInfo", "listSerial", "listUsb")) println("$method: ${send("printer", method)}")
    println("startLock: ${send("kiosk", "startLock")}")
  }
}

/** The printer's end of a USB connection: keeps what it is sent. */
@Implements(UsbDeviceConnection::class)
class Printer : ShadowUsbDeviceConnection() {
  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int) =
      length.also { printed += String(buffer, offset, length) }

  companion object { var printed = "" }
}

@Config(shadows = [Printer::class])
class MainActivityTest : Engine() {
  val permissionReply = Intent(app.usbPermissionAction)

  /**
   * printed lives in the companion and is shared by all instances, so each test clears it first.
   */
  init { Printer.printed = "" }

  fun attachPrinter(permission: Boolean) {
    // Class 7 is the USB printer class. Endpoint address 1 has the IN bit clear and attribute 2 is
    // bulk, which is exactly what findBulkOutEndpoint looks for.
    val intf = UsbInterface(0, 0, null, 7, 1, 2).apply { setEndpoints(arrayOf(UsbEndpoint(1, 2, 64, 0))) }
    val config = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(intf)) }
    // Vendor 1 and product 2 match the ids printUsb sends. The permission flag decides whether the
    // shadow manager treats access as already granted.
    shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(UsbDevice.Builder("d", 1, 2, 0, 0, 0,
        null, null, "1", arrayOf(config), null, false, false, false, false, false).build(IUsbSerialReader.Default()), permission)
  }

  fun printUsb() = send("printer", "printUsb", "vendorId" to 1, "productId" to 2, "bytes" to "ok".toByteArray())

  fun ok(reply: Any?) = (reply as Map<*, *>)["ok"]

  @Test
  fun startLockThenExitApp() {
    val activityManager = app.getSystemService(ActivityManager::class.java)!!
    assertNull(send("kiosk", "startLock"))
    assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.lockTaskModeState)
    assertNull(send("kiosk", "exitApp"))
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.lockTaskModeState)
    assertTrue(app.isFinishing)
  }

  @Test
  fun deviceInfo() {
    assertEquals(35, (send("printer", "deviceInfo") as Map<*, *>)["sdk"])
  }

  @Test
  fun listSerial() {
    // The expected set comes from the host's own /dev, so the test holds whatever ports exist.
    val serial = File("/dev").list()!!.filter { Regex("tty(S|USB|ACM|HS|XRUSB|GS|FIQ).*").matches(it) }
    val nodes = send("printer", "listSerial") as List<Map<*, *>>
    assertEquals(serial.map { "/dev/$it" }.toSet(), nodes.map { it["path"] }.toSet())
  }

  @Test
  fun listUsb() {
    attachPrinter(true)
    val device = (send("printer", "listUsb") as List<Map<*, *>>).single()
    assertEquals(listOf(1, 2, true, true, true), listOf("vendorId", "productId", "hasPermission", "isPrinter", "canPrint").map { device[it] })
  }

  @Test
  fun otherCallsAreNotImplemented() {
    // Each handler answers only its own channel's methods.
    assertEquals("not implemented", send("kiosk", "listUsb"))
    assertEquals("not implemented", send("printer", "startLock"))
  }

  @Test
  fun printUsbWithPermission() {
    // With no ids given and no device attached, the reply must mention this id pair.
    assertTrue(send("printer", "printUsb").toString().contains("(ffffffff:ffffffff)"))
    attachPrinter(true)
    assertEquals(true, ok(printUsb()))
    assertEquals("ok", Printer.printed)
  }

  @Test
  fun printUsbAsksPermission() {
    attachPrinter(false)
    // The reply stays Unit while the permission request is pending.
    assertEquals(Unit, printUsb())
    // The broadcast has no granted extra, so it counts as a denial.
    app.sendBroadcast(permissionReply)
    assertEquals(false, ok(await()))
    // The first receiver unregistered itself, so this call registers a fresh one.
    printUsb()
    // putExtra changes permissionReply itself, but the action stays the same for the check below.
    app.sendBroadcast(permissionReply.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    assertEquals(true, ok(await()))
    assertFalse(shadowOf(app.application).hasReceiverForIntent(permissionReply))
  }

  @Test
  fun printSerial() {
    // A temporary file stands in for a serial node, since the task simply writes to the path.
    val port = File.createTempFile("ttyS", "")
    assertEquals(true, ok(send("printer", "printSerial", "path" to port.path, "bytes" to "ok".toByteArray())))
    assertEquals("ok", port.readText())
    // Writing to a directory throws, so the reply has ok set to false.
    assertEquals(false, ok(send("printer", "printSerial", "path" to port.parent)))
  }
}

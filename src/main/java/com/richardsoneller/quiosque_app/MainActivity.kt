/*
 * Hosts the engine's channel handlers and the USB helper the print code shares. onCreate registers
 * one PrinterChannelHandler per channel name, the two differing only in their second argument. The
 * permission action is built from the package name.
 */
package com.richardsoneller.quiosque_app

import android.app.Activity
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbInterface
import android.os.Bundle
import app.channel.PrinterChannelHandler
import v0.k_2

class MainActivity : Activity() {
  /** The handlers for the UI engine, by channel name. */
  val channels = HashMap<String, k_2>()
  val usbPermissionAction get() = "$packageName.USB_PERMISSION"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    channels["kiosk"] = PrinterChannelHandler(this, 0)
    channels["printer"] = PrinterChannelHandler(this, 1)
  }

  companion object {
    /**
     * Gives the first endpoint that is both bulk and host-to-device, or null when there is none.
     * UsbPrintTask uses it both to choose the interface and to fetch its endpoint.
     */
    fun findBulkOutEndpoint(intf: UsbInterface) = (0 until intf.endpointCount).map { intf.getEndpoint(it) }
        .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
  }
}

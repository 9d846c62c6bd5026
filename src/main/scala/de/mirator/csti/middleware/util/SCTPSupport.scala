/*
 * Probes whether SCTP is available by opening a channel and then closing it.
 */
package de.mirator.csti.middleware.util

import com.sun.nio.sctp.SctpChannel

object SCTPSupport{
 //is SCTP supported by the operating system?
  def isSCTPSupported: Boolean = {
    var socketChannel: SctpChannel = null

    try {
      socketChannel = SctpChannel.open()
      true
    }
    catch {
      // Only this exception yields false, so any other failure from open propagates to the caller.
      case e: UnsupportedOperationException => false
    }
  finally
  {
    if (socketChannel != null) {
      socketChannel.close()
    }
  }
}
}

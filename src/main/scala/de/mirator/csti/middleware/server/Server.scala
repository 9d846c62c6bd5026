package de.mirator.csti.middleware.server

import io.netty.channel.ChannelFuture

/**
 * Shutdown stops both event loop groups without waiting.
 */
trait Server {
  def shutdown(): Unit

  /**
   * Waits for the bind, so a port in use fails the caller after shutdown released the groups.
   */
  protected def bindOrShutdown(bind: => ChannelFuture): Unit =
    try bind.sync() catch { case e: Throwable => shutdown(); throw e }
}

package de.mirator.csti.middleware.server

/**
 * Shutdown stops both event loop groups without waiting.
 */
trait Server {
  def shutdown(): Unit
}

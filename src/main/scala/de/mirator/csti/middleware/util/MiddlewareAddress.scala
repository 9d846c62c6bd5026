/*
 * Models a middleware endpoint as a transport protocol, hostname and port.
 */
package de.mirator.csti.middleware.util

sealed trait Protocol

case object TCP extends Protocol

case object SCTP extends Protocol

case object Websocket extends Protocol

case class MiddlewareAddress(protocol: Protocol, hostname: String, port: Int)

/*
 * Holds one name field, encoded as JSON through TunnelSerialization.
 */
package de.mirator.csti.messaging.tunnel

case class Register (name: String)

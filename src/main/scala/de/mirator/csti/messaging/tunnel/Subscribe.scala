/*
 * Names a group and an agentId, encoded to JSON via TunnelSerialization.
 */
package de.mirator.csti.messaging.tunnel

case class Subscribe (group: String, agentId: String)

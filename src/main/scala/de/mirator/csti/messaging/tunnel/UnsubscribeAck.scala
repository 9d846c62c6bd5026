/*
 * A group and agentId pair, one of the seven types decoded by TunnelSerialization.
 */
package de.mirator.csti.messaging.tunnel

case class UnsubscribeAck (group: String, agentId: String)

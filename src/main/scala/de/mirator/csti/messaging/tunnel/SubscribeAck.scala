/*
 * Same two fields as Subscribe: a group and an agentId.
 */
package de.mirator.csti.messaging.tunnel

case class SubscribeAck (group: String, agentId: String)

/*
 * Holds a group and an agentId, the same shape as Subscribe.
 */
package de.mirator.csti.messaging.tunnel

case class Unsubscribe (group: String, agentId: String)

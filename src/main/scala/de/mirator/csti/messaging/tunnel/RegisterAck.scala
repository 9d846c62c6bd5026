/*
 * Pairs a name with an agentId; both fields are plain strings.
 */
package de.mirator.csti.messaging.tunnel

case class RegisterAck (name: String, agentId: String)

/*
 * Reply pairing an AgentId with a name, the name matching the field in Register.
 */
package de.mirator.csti.middleware.messages

case class RegisterAck(agentId: AgentId, name: String)

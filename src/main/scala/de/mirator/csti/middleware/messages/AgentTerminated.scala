/*
 * Message that names the terminated agent by its AgentId alone, with no ActorRef.
 */
package de.mirator.csti.middleware.messages

case class AgentTerminated(id: AgentId)

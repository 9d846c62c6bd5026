/*
 * Message carrying a string payload together with its Group and an AgentId.
 */
package de.mirator.csti.middleware.messages

case class Publish(group: Group, agent: AgentId, msg: String)

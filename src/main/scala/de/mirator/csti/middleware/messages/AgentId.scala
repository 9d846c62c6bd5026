/*
 * Wraps an agent identifier string so it can be a typed map key, as in AgentNamesById.
 */
package de.mirator.csti.middleware.messages

case class AgentId(value: String)

/*
 * Message carrying a single Boolean outcome, compared by value as a case class.
 */
package de.mirator.csti.middleware.messages

case class AgentFound(success: Boolean)

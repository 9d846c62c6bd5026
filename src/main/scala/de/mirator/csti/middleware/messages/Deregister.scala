/*
 * Message carrying a full AgentRef, with both the id and the actor reference.
 */
package de.mirator.csti.middleware.messages

case class Deregister(ref: AgentRef)

/*
 * Pairs an AgentId with the ActorRef that messages for that agent go to.
 */
package de.mirator.csti.middleware.messages

import akka.actor.ActorRef

case class AgentRef(agentId: AgentId, ref: ActorRef)

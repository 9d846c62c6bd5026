/*
 * Holds the same fields as Subscribe except the ArtifactInfo set, which is not echoed back.
 */
package de.mirator.csti.middleware.messages

import akka.actor.ActorRef

case class SubscribeAck(group: Group, agent: AgentId, ref: ActorRef)

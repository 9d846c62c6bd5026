/*
 * Holds the same Group, AgentId and ActorRef fields as SubscribeAck, with no artifact set.
 */
package de.mirator.csti.middleware.messages

import akka.actor.ActorRef

case class Unsubscribe(group: Group, agent: AgentId, ref: ActorRef)

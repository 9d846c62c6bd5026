/*
 * Combines a Group, AgentId and ActorRef with the set of ArtifactInfo values for the subscription.
 */
package de.mirator.csti.middleware.messages

import akka.actor.ActorRef
import de.mirator.csti.messaging.info.ArtifactInfo

case class Subscribe(group: Group, agent: AgentId, ref: ActorRef, artifacts: Set[ArtifactInfo])

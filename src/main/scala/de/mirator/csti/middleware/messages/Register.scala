/*
 * Request pairing a name with an ActorRef; it has no AgentId, which RegisterAck carries.
 */
package de.mirator.csti.middleware.messages

import akka.actor.ActorRef

case class Register(name: String, ref: ActorRef)

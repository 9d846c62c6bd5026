package de.mirator.csti.middleware.messages

import akka.actor.ActorRef

/**
  * UnWatch for terminateAgent of monitored
  *
  * @param id       Monitored AgentId
  * @param listener ActorRef of Watcher
  */
case class Unwatch(id: AgentId, listener: ActorRef)

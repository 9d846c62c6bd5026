package de.mirator.csti.middleware.messages

import akka.actor.ActorRef

/**
  * Watch for terminateAgent of monitored
  *
  * @param id       Monitored AgentId
  * @param listener ActorRef of Watcher
  */
case class Watch(id: AgentId, listener: ActorRef)

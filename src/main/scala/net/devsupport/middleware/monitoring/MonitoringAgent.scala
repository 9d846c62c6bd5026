/*
 * Counts each Publish under its sender agent and group name, and answers a report request with
 * every count so far.
 */
package net.devsupport.middleware.monitoring

import akka.actor.Actor
import de.mirator.csti.middleware.messages.{AgentId, MessagesPublishedReport, Publish, RequestMessagesPublishedReport}
import de.mirator.csti.middleware.util.MapUtil._

import scala.collection.mutable

/**
 * Counts the published messages per agent and group name.
 */
class MonitoringAgent extends Actor {

  val count = mutable.Map.empty[(AgentId, String), Long].withDefaultValue(0L)

  override def receive = {
    case Publish(group, agent, _) => count.adjust((agent, group.name))(_ + 1)
    // toMap makes an immutable copy, so later counting leaves a report already sent unchanged.
    case RequestMessagesPublishedReport => sender() ! MessagesPublishedReport(count.toMap)
  }
}

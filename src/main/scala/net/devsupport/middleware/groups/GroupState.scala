package net.devsupport.middleware.groups

import java.util.UUID

import akka.actor.{Actor, ActorRef, Props, Terminated}
import de.mirator.csti.middleware.messages._
import de.mirator.csti.middleware.util.MapUtil._

import scala.collection.mutable

object GroupState {
  def props(monitoring: ActorRef) = Props(new GroupState(monitoring))
}

/**
 * The cluster singleton that holds the registered agents, the members of each group and the
 * watchers of each agent. Every published message is also told to monitoring.
 */
class GroupState(monitoring: ActorRef) extends Actor {

  val agents = mutable.Map.empty[AgentId, (String, ActorRef)]
  val groups = mutable.Map.empty[Group, Set[AgentRef]].withDefaultValue(Set.empty)
  val watchers = mutable.Map.empty[AgentId, Set[ActorRef]].withDefaultValue(Set.empty)

  override def receive = {
    case Register(name, ref) =>
      val id = AgentId(UUID.randomUUID().toString)
      agents(id) = (name, ref)
      context.watch(ref)
      ref ! RegisterAck(id, name)
    case Subscribe(group, agent, ref, _) =>
      groups.adjust(group)(_ + AgentRef(agent, ref))
      ref ! SubscribeAck(group, agent, ref)
    case msg @ Unsubscribe(group, agent, ref) =>
      groups.adjust(group)(_ - AgentRef(agent, ref))
      ref ! UnsubscribeAck(msg)
    case msg @ Publish(group, _, _) =>
      groups(group).foreach(_.ref ! msg)
      monitoring ! msg
    case Deregister(AgentRef(id, _)) => remove(id)
    case Terminated(ref) => agents.collect { case (id, (_, `ref`)) => id }.foreach(remove)
    case Watch(id, listener) =>
      if (agents.contains(id)) watchers.adjust(id)(_ + listener)
      listener ! AgentFound(agents.contains(id))
    case Unwatch(id, listener) => watchers.adjust(id)(_ - listener)
    case GetAgentsNamesById(ids) =>
      sender() ! AgentNamesById(ids.flatMap(id => agents.get(id).map(id -> _._1)).toMap)
  }

  /**
   * Takes the agent out of every group and tells its watchers that it is gone.
   */
  private def remove(id: AgentId): Unit = {
    agents -= id
    groups.transform((_, members) => members.filterNot(_.agentId == id))
    watchers.remove(id).foreach(_.foreach(_ ! AgentTerminated(id)))
  }
}

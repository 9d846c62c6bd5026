package net.devsupport.middleware.groups

import akka.actor.Actor
import akka.cluster.Cluster
import akka.cluster.singleton.{ClusterSingletonProxy, ClusterSingletonProxySettings}
import de.mirator.csti.middleware.messages.{GetNodeList, NodeList}

/**
 * One per node, the entry for connections and cluster clients. Requests go on to the GroupState
 * singleton, whose manager the parent starts as "group-state-singleton", with their original sender.
 */
class GroupRegistration extends Actor {

  val groupState = context.actorOf(ClusterSingletonProxy.props(
    (context.parent.path / "group-state-singleton").toStringWithoutAddress,
    ClusterSingletonProxySettings(context.system)), "group-state")

  override def receive = {
    case GetNodeList => sender() ! NodeList(Cluster(context.system).state.members.toList.map(_.address.toString))
    case msg => groupState forward msg
  }
}

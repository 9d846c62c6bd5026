/*
 * Runs GroupState alone in a local actor system, with a probe as monitoring, to check that a
 * stopped agent is removed and that only its remaining watchers hear of it.
 */
package net.devsupport.middleware.groups

import akka.actor.ActorSystem
import akka.testkit.{TestKit, TestProbe}
import com.typesafe.config.ConfigFactory
import de.mirator.csti.middleware.messages._
import org.junit.{After, Test}

import scala.concurrent.duration._

class GroupStateTest {
  implicit val system: ActorSystem =
    ActorSystem("group-state", ConfigFactory.parseString("akka.actor.provider = local").withFallback(ConfigFactory.load()))
  val groupState = system.actorOf(GroupState.props(TestProbe().ref))

  @After def stop(): Unit = TestKit.shutdownActorSystem(system)

  @Test def terminatedAgentIsRemovedAndItsWatchersAreTold(): Unit = {
    val agent, asker, watcher, unwatcher = TestProbe()
    groupState ! Register("agent", agent.ref)
    val id = agent.expectMsgType[RegisterAck].agentId
    for (listener <- Seq(watcher, unwatcher)) {
      groupState ! Watch(id, listener.ref)
      listener.expectMsg(AgentFound(true))
    }
    groupState ! Unwatch(id, unwatcher.ref)
    // Stopping the agent's probe triggers Terminated through the watch taken at registration.
    system.stop(agent.ref)
    watcher.expectMsg(AgentTerminated(id))
    unwatcher.expectNoMessage(300.millis)
    groupState.tell(GetAgentsNamesById(Set(id)), asker.ref)
    // The removed agent's id is now unknown, so the names map comes back empty.
    asker.expectMsg(AgentNamesById(Map.empty))
  }
}

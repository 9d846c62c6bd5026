package net.devsupport.middleware.util

import akka.actor.{Actor, ActorRef, Props}
import com.google.protobuf.ByteString
import de.mirator.csti.messaging.protobuf.Middleware
import de.mirator.csti.messaging.protobuf.Middleware.MiddlewareMessage
import de.mirator.csti.middleware.messages._

object ActorHandler {
  def props(groups: ActorRef, monitoring: ActorRef, send: MiddlewareMessage => Unit) =
    Props(new ActorHandler(groups, monitoring, send))
}

/**
 * One per connection: hands the connection's requests on to groups as the agent's ref, and turns
 * the acknowledged registration and each delivered message into a MiddlewareMessage for send.
 */
class ActorHandler(groups: ActorRef, monitoring: ActorRef, send: MiddlewareMessage => Unit) extends Actor {

  override def receive = {
    case Register(name, _) => groups ! Register(name, self)
    case Deregister(AgentRef(id, _)) => groups ! Deregister(AgentRef(id, self))
    case Subscribe(group, agent, _, artifacts) => groups ! Subscribe(group, agent, self, artifacts)
    case Unsubscribe(group, agent, _) => groups ! Unsubscribe(group, agent, self)
    // the connection tells without a sender, the group state delivers as itself
    case msg: Publish if sender() == context.system.deadLetters => groups ! msg
    case Publish(group, agent, msg) =>
      send(MiddlewareMessage.newBuilder()
        .setType(MiddlewareMessage.Type.PUBLISH)
        .setPublish(Middleware.Publish.newBuilder()
          .setGroup(group.name)
          .setSenderId(agent.value)
          .setFormat(Middleware.Publish.Format.JSON)
          .setMsg(ByteString.copyFromUtf8(msg)))
        .build())
    case RegisterAck(agent, name) =>
      send(MiddlewareMessage.newBuilder()
        .setType(MiddlewareMessage.Type.REGISTER_ACK)
        .setRegisterAck(Middleware.RegisterAck.newBuilder().setName(name).setAgentId(agent.value))
        .build())
    case _: SubscribeAck | _: UnsubscribeAck =>
  }
}

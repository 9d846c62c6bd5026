/*
 * Bridges one Netty client connection to an actor: each incoming MiddlewareMessage is mapped by
 * its type to a Register, Deregister, Publish, Subscribe or Unsubscribe message for a
 * per-connection ActorHandler actor. That actor gets the send method as a callback and writes back
 * through the ChannelHandlerContext stored when the channel becomes active. Closing the channel
 * stops the actor and clears the context, so the actor lives only as long as its connection.
 */
package de.mirator.csti.middleware

import scala.collection.JavaConverters._
import de.mirator.csti.messaging.info.ArtifactInfo
import de.mirator.csti.messaging.protobuf.Middleware.ApiInfo
import de.mirator.csti.middleware.messages.AgentId
import de.mirator.csti.middleware.messages.AgentRef
import de.mirator.csti.middleware.messages.Deregister
import de.mirator.csti.middleware.messages.Group
import de.mirator.csti.middleware.messages.Publish
import de.mirator.csti.middleware.messages.Register
import de.mirator.csti.middleware.messages.Subscribe
import de.mirator.csti.middleware.messages.Unsubscribe
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import net.devsupport.middleware.util.ActorHandler
import akka.actor.ActorRef
import de.mirator.csti.messaging.protobuf.Middleware.MiddlewareMessage
import akka.actor.ActorRefFactory

private[middleware] class ServerHandler(private[this] val actorFactory: ActorRefFactory,
    reg: ActorRef,
    monitoring: ActorRef
    )
  extends SimpleChannelInboundHandler[MiddlewareMessage] {

  /**
   * Created once per ServerHandler, before channelActive runs; any send before then only prints an
   * error.
   */
  val handler : ActorRef = actorFactory.actorOf(ActorHandler.props(reg, monitoring, send))
  
  private var context: Option[ChannelHandlerContext] = None

  override
  def channelActive(ctx: ChannelHandlerContext): Unit = {
    context = Some(ctx)
  }

  override
  def channelRead0(ctx: ChannelHandlerContext, msg: MiddlewareMessage): Unit = {
    msg.getType() match {
      case MiddlewareMessage.Type.REGISTER =>
        {
          val m = msg.getRegister
          handler ! Register(m.getName, ActorRef.noSender)
        }
      case MiddlewareMessage.Type.DEREGISTER =>
        {
          val m = msg.getDeregister
          handler ! Deregister(AgentRef(AgentId(m.getId), ActorRef.noSender))
        }
      case MiddlewareMessage.Type.PUBLISH =>
        {
          val m = msg.getPublish
          // The payload bytes are decoded as UTF-8 into a String before forwarding.
          handler ! Publish(Group(m.getGroup),
            AgentId(m.getSenderId),
            new String(m.getMsg().toByteArray(), "utf-8"))
        }
      case MiddlewareMessage.Type.SUBSCRIBE =>
        {
          val m = msg.getSubscribe

          // Converting to a Set collapses duplicates, so two identical ApiInfo entries yield one
          // ArtifactInfo.
          val artifacts : Set[ArtifactInfo] = m.getApiList.asScala.toSet.map((a: ApiInfo) =>
              ArtifactInfo(a.getGroupId(), a.getArtifactId(), a.getVersion()))
          
          handler ! Subscribe(Group(m.getGroup), AgentId(m.getAgentId), ActorRef.noSender, artifacts)
        }
      case MiddlewareMessage.Type.UNSUBSCRIBE =>
        {
          val m = msg.getUnsubscribe
          handler ! Unsubscribe(Group(m.getGroup), AgentId(m.getAgentId), ActorRef.noSender)
        }
      // ACK types are only logged, never forwarded; a type not listed here throws a MatchError.
      case MiddlewareMessage.Type.DEREGISTER_ACK | MiddlewareMessage.Type.REGISTER_ACK | MiddlewareMessage.Type.SUBSCRIBE_ACK | MiddlewareMessage.Type.UNSUBSCRIBE_ACK =>
        System.err.println("ServerHandler received invalid message type: " + msg.getType)
    }
  }

  override
  def channelInactive(ctx: ChannelHandlerContext): Unit = {
    // Stopping the actor here ends its lifetime with the connection; clearing the context makes
    // later sends print an error.
    actorFactory.stop(handler)
    context = None
  }

  override
  def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
    cause.printStackTrace
    // Closing the channel leads Netty to call channelInactive, which stops the actor.
    ctx.close
  }

  def send(msg: MiddlewareMessage): Unit = context match {
    case Some(ctx) => ctx.writeAndFlush(msg)
    case None      => println("error, no context")
  }
}

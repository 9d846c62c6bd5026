/*
 * Accepts SCTP associations on construction and hands each decoded MiddlewareMessage protobuf to a
 * per-channel ServerHandler built from actorFactory, reg and monitoring. A one-thread boss group
 * accepts, the worker group runs the pipelines, and shutdown stops both, which bindOrShutdown also
 * calls when binding fails.
 */
package de.mirator.csti.middleware.server

import akka.actor.{ActorRef, ActorRefFactory}
import de.mirator.csti.messaging.protobuf.Middleware.MiddlewareMessage
import de.mirator.csti.middleware.ServerHandler
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.sctp.nio.NioSctpServerChannel
import io.netty.channel.sctp.SctpChannel
import io.netty.channel.{ChannelInitializer, EventLoopGroup}
import io.netty.handler.codec.protobuf.{ProtobufDecoder, ProtobufEncoder}
import io.netty.handler.codec.sctp.{SctpInboundByteStreamHandler, SctpMessageCompletionHandler, SctpOutboundByteStreamHandler}

private[middleware] class SCTPServer(hostname: String, port: Int, actorFactory: ActorRefFactory, reg: ActorRef, monitoring: ActorRef) extends Server {

  private val bossGroup: EventLoopGroup = new NioEventLoopGroup(1)
  private val workerGroup: EventLoopGroup = new NioEventLoopGroup

  // Runs after both groups are assigned; moved above their vals, it would bind with null groups.
  connect()

  private def connect() {
    val b = new ServerBootstrap()
    b.group(bossGroup, workerGroup)
      .channel(classOf[NioSctpServerChannel])
      .childHandler(new ChannelInitializer[SctpChannel] {
      override def initChannel(ch: SctpChannel): Unit = {
        // Inbound data passes the completion, byte-stream and decoder handlers in order, while
        // ServerHandler's writes go back through the encoder and then the outbound byte-stream
        // handler, with protocol and stream identifiers 0.
        ch.pipeline().addLast(
          new SctpMessageCompletionHandler(),
          new SctpInboundByteStreamHandler(0, 0),
          new ProtobufDecoder(MiddlewareMessage.getDefaultInstance),
          new SctpOutboundByteStreamHandler(0, 0),
          new ProtobufEncoder(),
          new ServerHandler(actorFactory, reg, monitoring)
        )
      }
    })
    // A port in use or a missing SCTP stack fails the constructor.
    bindOrShutdown(b.bind(hostname, port))
  }
  override def shutdown(): Unit = {
    bossGroup.shutdownGracefully()
    workerGroup.shutdownGracefully()
  }
}

/*
 * Accepts TCP connections on one boss thread, serves them on a default-sized worker pool, and
 * binds during construction. Each connection's pipeline splits the stream at varint length
 * prefixes into MiddlewareMessage protobufs for a new ServerHandler, and encodes and
 * length-prefixes replies. A failed bind shuts both groups down and the constructor throws.
 */
package de.mirator.csti.middleware.server

import akka.actor.{ActorRef, ActorRefFactory}
import de.mirator.csti.messaging.protobuf.Middleware
import de.mirator.csti.middleware.ServerHandler
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.{ChannelInitializer, ChannelOption, EventLoopGroup}
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.protobuf.{ProtobufDecoder, ProtobufEncoder, ProtobufVarint32FrameDecoder, ProtobufVarint32LengthFieldPrepender}

private[middleware] class TCPServer(hostname: String, port: Int, actorFactory: ActorRefFactory, reg: ActorRef, monitoring: ActorRef) extends Server {

  private val bossGroup: EventLoopGroup = new NioEventLoopGroup(1)
  private val workerGroup: EventLoopGroup = new NioEventLoopGroup

  // Must stay after both group fields: the class body initializes in order, so an earlier call
  // would bind with null groups.
  connect()

  private def connect() {
    val b = new ServerBootstrap()
    // The backlog of 100 limits connections queued before they are accepted.
    b.group(bossGroup, workerGroup)
      .channel(classOf[NioServerSocketChannel])
      .option[Integer](ChannelOption.SO_BACKLOG, 100)
      .childHandler(new ChannelInitializer[SocketChannel] {
      override def initChannel(ch: SocketChannel): Unit = {
        // The varint frame decoder must precede ProtobufDecoder so only whole messages are parsed.
        // Outbound runs in reverse: encoder first, then the length prefix is prepended.
        ch.pipeline().addLast(
          new ProtobufVarint32FrameDecoder(),
          new ProtobufDecoder(Middleware.MiddlewareMessage.getDefaultInstance),
          new ProtobufVarint32LengthFieldPrepender(),
          new ProtobufEncoder(),
          new ServerHandler(actorFactory, reg, monitoring)
        )
      }
    })
    bindOrShutdown(b.bind(hostname, port))
  }

  /**
   * Returns immediately; graceful termination completes later.
   */
  override def shutdown(): Unit = {
    bossGroup.shutdownGracefully()
    workerGroup.shutdownGracefully()
  }
}

/*
 * Runs a UDP multicast discovery responder on one network interface and answers each decoded
 * discovery datagram with a reply listing the local server's addresses. Building an instance calls
 * connect at once. connect binds an IPv4 datagram channel, installs a decode, encode and reply
 * pipeline, and joins the multicast group. If any step fails, it releases the single-thread event
 * loop and rethrows. The companion's listenTo turns that failure into None, and
 * listenToAllInterfaces repeats this for every interface that is up.
 */
package de.mirator.csti.middleware.discovery

import java.net._

import de.mirator.csti.messaging.discovery.protobuf.Discovery.MiddlewareDiscoveryReply.Address
import de.mirator.csti.messaging.discovery.protobuf.Discovery.MiddlewareDiscoveryMessage.Type
import de.mirator.csti.messaging.discovery.protobuf.Discovery
import de.mirator.csti.messaging.discovery.protobuf.Discovery.MiddlewareDiscoveryMessage
import de.mirator.csti.middleware.server.Server
import de.mirator.csti.middleware.util.netty.AddressedEnvelopeMessageToMessageDecoder
import de.mirator.csti.middleware.util
import de.mirator.csti.middleware.util.MiddlewareAddress
import io.netty.bootstrap.Bootstrap
import io.netty.channel._
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.InternetProtocolFamily
import io.netty.channel.socket.nio.NioDatagramChannel
import io.netty.handler.codec.{DecoderException, DatagramPacketEncoder}
import io.netty.handler.codec.protobuf.{ProtobufEncoder, ProtobufDecoder}

import scala.collection.JavaConverters._

/**
  * UDP Discovery service. Server that listens for incoming discovery messages
  * @param group The multicast group to join
  * @param port The port to listen to
  * @param addresses The addresses of the local server, which should be returned in case of a discover message
  */
class DiscoveryServer private(val networkInterface: NetworkInterface, val group: String, val port: Int, addresses: Set[MiddlewareAddress]) extends Server {

  /**
   * A single event-loop thread serves the one channel this server opens; both the failure path of
   * connect and shutdown release it.
   */
  private val nioGroup = new NioEventLoopGroup(1)
  /**
   * Only the port of this address is used when binding, while the full address is needed to join
   * the multicast group.
   */
  private val groupAddress = new InetSocketAddress(group, port)

  def connect(): Unit = {
    try {
      val inetAddresses = networkInterface.getInetAddresses().asScala
      // The first IPv4 address of the interface becomes the bind address, so an interface with
      // only IPv6 addresses fails startup here.
      val localAddress = inetAddresses.find(a => a.isInstanceOf[Inet4Address]) match {
        case Some(a) => a
        case None => throw new RuntimeException(s"no ipv4 address found for network interface ${networkInterface.getName()}")
      }

      val b = new Bootstrap()
        .group(nioGroup)
        .channelFactory {
          new ChannelFactory[NioDatagramChannel] {
            // The channel is created for IPv4 so it matches the IPv4 local address and can join an
            // IPv4 multicast group.
            override def newChannel(): NioDatagramChannel = new NioDatagramChannel(InternetProtocolFamily.IPv4)
          }
        }
        .localAddress(localAddress, groupAddress.getPort)
        .option(ChannelOption.IP_MULTICAST_IF, networkInterface)
        .option[java.lang.Boolean](ChannelOption.SO_REUSEADDR, true)
        .handler(new ChannelInitializer[NioDatagramChannel] {
          override def initChannel(ch: NioDatagramChannel): Unit = {
            // Inbound envelopes are decoded from protobuf, outbound envelopes are encoded into
            // datagram packets, and DiscoveryHandler at the tail builds the replies.
            ch.pipeline()
              .addLast(
                new AddressedEnvelopeMessageToMessageDecoder(
                  new ProtobufDecoder(MiddlewareDiscoveryMessage.getDefaultInstance)
                ),
                new DatagramPacketEncoder(new ProtobufEncoder()),
                new DiscoveryHandler
              )
          }
        })

      // Binding by port alone uses the wildcard address with that port; sync blocks until the bind
      // completes and rethrows its failure into the catch below.
      val ch = b.bind(groupAddress.getPort()).sync().channel().asInstanceOf[NioDatagramChannel]
      // sync makes a failed group join surface as an exception during construction.
      ch.joinGroup(groupAddress, networkInterface).sync()
    } catch {
      // The event loop group is released and the error passed on, so listenTo yields None.
      case e: Throwable =>
        nioGroup.shutdownGracefully()
        throw e
    }
  }

  /**
    * Handler for incoming discovery requests. Returns the addresses of the endpoints registered for this server. (SimpleChannelInboundHandler will release automatically)
    */
  private class DiscoveryHandler extends SimpleChannelInboundHandler[AddressedEnvelope[MiddlewareDiscoveryMessage, InetSocketAddress]] {

    /**
     * Every decoded message gets a reply, whatever its Type, built from the fixed address set
     * given at construction.
     */
    override def channelRead0(ctx: ChannelHandlerContext, env: AddressedEnvelope[MiddlewareDiscoveryMessage, InetSocketAddress]): Unit = {

      // Mapping a Set merges entries that end up equal after the hostname is replaced.
      val addrs = addresses
        .map(a => {
          val hostname = a.hostname match {
            case "0.0.0.0" =>
              networkInterface
                .getInetAddresses
                .asScala
                .find(_.isInstanceOf[Inet4Address])
                .map(_.getHostAddress)

            case _ => Some(a.hostname)
          }
          (a, hostname)
        })
        .map({
          case (a, hostname) => hostname.map(h => a.copy(hostname = h))
        }).flatten

      val protoAddrs = addrs.map(a => {
        val builder = Address.newBuilder()
          .setHostname(a.hostname)
          .setPort(a.port)

        // Each middleware protocol is mapped to its counterpart in the protobuf reply enum.
        val protocol = a.protocol match {
          case util.TCP => Discovery.MiddlewareDiscoveryReply.Protocol.TCP
          case util.SCTP => Discovery.MiddlewareDiscoveryReply.Protocol.SCTP
          case util.Websocket => Discovery.MiddlewareDiscoveryReply.Protocol.WEBSOCKET
        }

        builder.setProtocol(protocol).build()
      })

      val reply = Discovery.MiddlewareDiscoveryReply.newBuilder()
        .addAllAdresses(protoAddrs.asJava)
        .build()

      val msg = MiddlewareDiscoveryMessage.newBuilder()
        .setType(Type.REPLY)
        .setReply(reply)
        .build()

      // The reply is addressed back to the sender, with the original recipient as its source;
      // write only queues it until channelReadComplete flushes.
      ctx.write(new DefaultAddressedEnvelope[AnyRef, InetSocketAddress](msg, env.sender(), env.recipient()))
    }

    override def channelReadComplete(ctx: ChannelHandlerContext): Unit = {
      // Flushes all replies queued during one read batch in a single call.
      ctx.flush()
    }

    override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
      // Malformed datagrams are only logged and the channel stays open, so one bad packet does not
      // stop discovery.
      if(cause.isInstanceOf[DecoderException]) {
        System.err.println("received invalid discovery message")
      } else {
        System.err.println(cause.getMessage)
        // We don't know what happened, better close the channel
        ctx.close()
      }
    }
  }

  override def shutdown(): Unit = {
    // Stopping the event loop also closes the channel registered on it.
    nioGroup.shutdownGracefully()
  }

  // Runs in the constructor, so any failure propagates to listenTo, which turns it into None.
  connect() // connect on startup
}

object DiscoveryServer {
  private def getAllActiveNetworkInterfaces = {
    // Interfaces that are down are skipped; any interface that is up, loopback included, is kept.
    NetworkInterface.getNetworkInterfaces.asScala.filter(_.isUp)
  }

  /**
   * Any startup failure is logged to stderr with the interface name and becomes None, so one bad
   * interface does not abort the caller.
   */
  def listenTo(interface: NetworkInterface, group: String, port: Int, addresses: Set[MiddlewareAddress]): Option[DiscoveryServer] = {
    try {
      Some(new DiscoveryServer(interface, group, port, addresses))
    } catch {
      case e: Throwable => {
      System.err.println(s"Could not start discovery server on ${interface.getName} - ${e.getMessage}")
      None
      }
    }
  }

  /**
   * Each active interface gets its own server on the same group and port, and interfaces whose
   * startup failed are left out of the result.
   */
  def listenToAllInterfaces(group: String, port: Int, addresses: Set[MiddlewareAddress]): Seq[DiscoveryServer] = {
    getAllActiveNetworkInterfaces
      .map(ni => listenTo(ni, group, port, addresses))
      .toSeq.flatten // filter nones
  }
}

/*
 * Runs a Netty server that speaks WebSocket and turns each connection's traffic into protocol
 * buffers MiddlewareMessages for ServerHandler, which is built with the given actor refs. Inbound
 * HTTP is aggregated, the WebSocket handshake is done on the configured path, and other plain
 * requests get a small index or error page. Text frames carry tunnel JSON and are converted here,
 * while binary frames are handed to ProtobufDecoder as raw bytes. Outbound PUBLISH and
 * REGISTER_ACK messages are rendered back to JSON text frames. The server binds while it is being
 * constructed, and shutdown stops both event loop groups.
 */
package de.mirator.csti.middleware.server

import com.google.protobuf.ByteString
import de.mirator.csti.messaging.Envelope
import de.mirator.csti.messaging.format.MsgObject
import de.mirator.csti.messaging.json.{DefaultJsonParser, DefaultJsonRenderer}
import de.mirator.csti.messaging.protobuf.Middleware
import de.mirator.csti.messaging.tunnel._
import de.mirator.csti.messaging.util.{Error, Success}
import de.mirator.csti.middleware.ServerHandler
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel._
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.{MessageToMessageDecoder, MessageToMessageEncoder}
import io.netty.handler.codec.http._
import io.netty.handler.codec.http.HttpMethod.GET
import io.netty.handler.codec.http.HttpResponseStatus.{BAD_REQUEST, FORBIDDEN, NOT_FOUND, OK}
import io.netty.handler.codec.http.HttpVersion.HTTP_1_1
import io.netty.handler.codec.http.websocketx._
import io.netty.handler.codec.protobuf.ProtobufDecoder
import io.netty.util.CharsetUtil

import akka.actor.{ActorRef, ActorRefFactory}

object WebsocketServer {

  /**
   * Decodes incoming JSON messages (as WebSocketFrame data) to instances of the protocol buffers type MiddlewareMessage
   */
  class WebSocketFrameDecoder extends MessageToMessageDecoder[WebSocketFrame] {
    /**
     * Text frames are turned into a MiddlewareMessage here. Binary frames pass on as raw bytes for
     * the ProtobufDecoder behind this handler, retained since the frame is released after decoding.
     * Any other frame type that gets this far throws.
     */
    override def decode(ctx: ChannelHandlerContext, frame: WebSocketFrame, out: java.util.List[AnyRef]): Unit = {
      frame match {
        case frame: TextWebSocketFrame =>
          out.add(jsonToMiddlewareMsg(frame.text()))
        case frame: BinaryWebSocketFrame =>
          out.add(frame.content().retain())
        case _ =>
          throw new UnsupportedOperationException(s"unsupported frame type: ${frame.getClass().getName()}")
      }
    }

    /**
     * The JSON must parse to an object whose tunnel envelope holds a client-to-server message:
     * Register, Subscribe, Unsubscribe or Publish. Each is mapped to the MiddlewareMessage type of
     * the same name. Ack messages only travel from server to client, so receiving one throws.
     * Every failure throws a RuntimeException carrying the raw JSON, and Netty's
     * MessageToMessageDecoder wraps it as a DecoderException for exceptionCaught.
     */
    private def jsonToMiddlewareMsg(json: String): Middleware.MiddlewareMessage = {
      DefaultJsonParser.parse(json) match {
        case Success(jsonObj: MsgObject, _) => {
          TunnelSerialization.TunnelDeserializer.deserialize(jsonObj) match {
            case Success(envelope: Envelope[_], _) => envelope.msg match {
              case Register(name) => {
                val t = Middleware.Register.newBuilder()
                  .setName(name).build()

                Middleware.MiddlewareMessage.newBuilder()
                  .setType(Middleware.MiddlewareMessage.Type.REGISTER)
                  .setRegister(t).build()
              }
              case RegisterAck(name, id) => throw new RuntimeException(s"Received RegisterAck($name, $id) on server")
              case Subscribe(group, agentId) => {
                val t = Middleware.Subscribe.newBuilder()
                  .setGroup(group)
                  .setAgentId(agentId).build()

                Middleware.MiddlewareMessage.newBuilder()
                  .setType(Middleware.MiddlewareMessage.Type.SUBSCRIBE)
                  .setSubscribe(t).build()
              }
              case SubscribeAck(group, agentId) => throw new RuntimeException(s"Received SubscribeAck($group, $agentId) on server")
              case Unsubscribe(group, agentId) => {
                val t = Middleware.Unsubscribe.newBuilder()
                  .setGroup(group)
                  .setAgentId(agentId).build()

                Middleware.MiddlewareMessage.newBuilder()
                  .setType(Middleware.MiddlewareMessage.Type.UNSUBSCRIBE)
                  .setUnsubscribe(t).build()
              }
              case UnsubscribeAck(group, agentId) => throw new RuntimeException(s"Received UnsubscribeAck($group, $agentId) on server")
              // The tunnel agentId becomes senderId, and the payload string is stored as UTF-8
              // bytes tagged with the JSON format. For example, Publish("g", "a", "{}") yields
              // group "g", senderId "a" and the two bytes of "{}".
              case Publish(group, agentId, msg) => {
                val t = Middleware.Publish.newBuilder()
                  .setSenderId(agentId)
                  .setFormat(Middleware.Publish.Format.JSON)
                  .setGroup(group)
                  .setMsg(ByteString.copyFromUtf8(msg)).build()

                Middleware.MiddlewareMessage.newBuilder()
                  .setType(Middleware.MiddlewareMessage.Type.PUBLISH)
                  .setPublish(t).build()
              }
            }
            case Error(errors, _) => throw new RuntimeException("Could not deserialize message (tunnel-api): " + json)
          }
        }
        case Success(_, _) => throw new RuntimeException("Could not deserialize message (not an object): " + json)
        case Error(errors, _) => throw new RuntimeException("Could not deserialize message (invalid json): " + json)
      }
    }
  }

  /**
   * Encodes outgoing MiddlewareMessages (PUBLISH, REGISTER_ACK) to JSON string and wraps it in a WebSocketFrame.
   */
  class WebSocketFrameEncoder extends MessageToMessageEncoder[Middleware.MiddlewareMessage] {

    override def encode(ctx: ChannelHandlerContext, msg: Middleware.MiddlewareMessage, out: java.util.List[AnyRef]): Unit = {
      // Only PUBLISH and REGISTER_ACK are matched, so writing a MiddlewareMessage of any other
      // type ends in a scala.MatchError.
      val tunnelApi = msg.getType match {
        case Middleware.MiddlewareMessage.Type.PUBLISH => {
          // This is the mirror of the decoder's Publish case: the bytes are read back as UTF-8 and
          // the arguments keep the order group, sender id, message.
          val cc = Publish(msg.getPublish().getGroup, msg.getPublish().getSenderId, msg.getPublish().getMsg.toString("utf-8"))
          TunnelSerialization.PublishFormat.serialize(cc)
        }

        case Middleware.MiddlewareMessage.Type.REGISTER_ACK => {
          val cc = RegisterAck(msg.getRegisterAck.getName, msg.getRegisterAck.getAgentId)
          TunnelSerialization.RegisterAckFormat.serialize(cc)
        }
      }
      // This encoder only ever emits text frames, so even clients that send binary protobuf frames
      // receive JSON replies.
      val text = DefaultJsonRenderer.stringify(tunnelApi)
      out.add(new TextWebSocketFrame(text))
    }

  }

  object WebSocketIndexPageHandler {
    /**
     * A response that is not 200 gets its status text, for example "404 Not Found", as its body.
     * The connection is closed after the write unless the request asked for keep-alive and the
     * status is OK.
     */
    def sendHttpResponse(ctx: ChannelHandlerContext, req: FullHttpRequest, res: FullHttpResponse) {
      // Generate an error page if response getStatus code is not OK (200).
      if (res.getStatus.code != OK.code) {
        val buf = Unpooled.copiedBuffer(res.getStatus.toString, CharsetUtil.UTF_8)
        res.content.writeBytes(buf)
        // The bytes have already been copied into the response's own buffer, so the temporary
        // buffer is released here.
        buf.release
        HttpHeaders.setContentLength(res, res.content.readableBytes)

      }

      // Send the response and close the connection if necessary.
      val f = ctx.channel.writeAndFlush(res)
      if (!HttpHeaders.isKeepAlive(req) || res.getStatus.code != OK.code) {
        f.addListener(ChannelFutureListener.CLOSE)
      }
    }

    def webServerLocation(cp: ChannelPipeline, req: HttpRequest, path: String) = {
      s"ws://${req.headers.get(HttpHeaders.Names.HOST)}$path"
    }
  }
  /**
   * This handler sees the aggregated HTTP requests that WebSocketServerProtocolHandler, placed
   * before it in the pipeline, passes on.
   */
  class WebSocketIndexPageHandler(val webSocketPath: String) extends SimpleChannelInboundHandler[FullHttpRequest] {
    import WebSocketIndexPageHandler._

    override def channelRead0(ctx: ChannelHandlerContext, req: FullHttpRequest): Unit = {
      // Handle a bad request.
      if (!req.getDecoderResult.isSuccess) {
        WebSocketIndexPageHandler.sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HTTP_1_1, BAD_REQUEST))
        return
      }

      // Allow only GET methods.
      if (req.getMethod != GET) {
        WebSocketIndexPageHandler.sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HTTP_1_1, FORBIDDEN))
        return
      }

      // Send the index page
      if ("/".equals(req.getUri) || "/index.html".equals(req.getUri)) {
        val location = webServerLocation(ctx.pipeline(), req, webSocketPath)
        val content = Unpooled.copiedBuffer(s"websocket at $location", CharsetUtil.UTF_8)
        val res = new DefaultFullHttpResponse(HTTP_1_1, OK, content)

        res.headers.set(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=UTF-8")
        HttpHeaders.setContentLength(res, content.readableBytes)

        WebSocketIndexPageHandler.sendHttpResponse(ctx, req, res)
      } else {
        WebSocketIndexPageHandler.sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HTTP_1_1, NOT_FOUND))
      }
    }
  }
}

private[middleware] class WebsocketServer(private[this] val hostname: String, private[this] val port: Int, private[this] val websocketPath: String, private[this] val actorFactory: ActorRefFactory, private[this] val reg: ActorRef, private[this] val monitoring: ActorRef) extends Server {
  /**
   * The single-threaded boss group accepts connections. The worker group, which uses Netty's
   * default thread count, runs every child pipeline.
   */
  private val bossGroup: EventLoopGroup = new NioEventLoopGroup(1)
  private val workerGroup: EventLoopGroup = new NioEventLoopGroup()
  // Vals are initialised in declaration order, so this call must stay below both group fields.
  // Above them, connect would see null groups.
  connect()

  private def connect(): Unit = {
    // TODO nicer server creation
    val b = new ServerBootstrap()
    b.group(bossGroup, workerGroup)
      .channel(classOf[NioServerSocketChannel])
      .childHandler(new ChannelInitializer[SocketChannel] {
        override def initChannel(ch: SocketChannel): Unit = {
          // Inbound messages pass these handlers in the order added. ProtobufDecoder only decodes
          // ByteBufs, so MiddlewareMessages made from text frames pass through it unchanged.
          // Writes from ServerHandler go backwards through WebSocketFrameEncoder, which must
          // therefore sit before ServerHandler. WebSocketFrameAggregator joins continuation frames
          // of up to 65536 bytes before decoding.
          ch.pipeline().addLast(
            new HttpServerCodec(),
            new HttpObjectAggregator(65536), //TODO: check maxContentLength
            new WebSocketServerProtocolHandler(websocketPath, null, true),
            new WebsocketServer.WebSocketIndexPageHandler(websocketPath),
            new WebSocketFrameAggregator(65536),
            new WebsocketServer.WebSocketFrameDecoder(),
            new ProtobufDecoder(Middleware.MiddlewareMessage.getDefaultInstance()),
            new WebsocketServer.WebSocketFrameEncoder(),
            new ServerHandler(actorFactory, reg, monitoring))
        }
      })

    bindOrShutdown(b.bind(hostname, port))
  }

  /**
   * The futures returned by shutdownGracefully are not awaited, so this returns before the event
   * loops have terminated.
   */
  def shutdown(): Unit = {
    bossGroup.shutdownGracefully()
    workerGroup.shutdownGracefully()
  }
}

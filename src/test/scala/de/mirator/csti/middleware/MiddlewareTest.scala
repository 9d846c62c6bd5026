/*
 * Starts the whole middleware once for the class and drives it from outside like real clients:
 * protobuf agents over TCP, JSON tunnel agents over WebSocket, an HTTP client for the index page,
 * an Akka cluster client for group queries and monitoring, and UDP datagrams for discovery. All
 * tests share the one actor system and its group state, so each test uses its own group names and
 * agents. Subscriptions are not acknowledged to TCP agents, so tests pause briefly before
 * publishing to a group that was just joined.
 */
package de.mirator.csti.middleware

import java.net._
import java.net.http.{HttpClient, HttpRequest, WebSocket}
import java.net.http.HttpResponse.BodyHandlers
import java.nio.ByteBuffer
import java.util.concurrent.{CompletableFuture, LinkedBlockingQueue, TimeUnit}

import akka.actor.{ActorPath, ActorSystem}
import akka.cluster.{Cluster, MemberStatus}
import akka.cluster.client.{ClusterClient, ClusterClientSettings}
import akka.testkit.{TestKit, TestProbe}
import com.google.protobuf.ByteString
import com.typesafe.config.ConfigFactory
import de.mirator.csti.messaging.Envelope
import de.mirator.csti.messaging.discovery.protobuf.Discovery.MiddlewareDiscoveryMessage
import de.mirator.csti.messaging.discovery.protobuf.Discovery.MiddlewareDiscoveryReply.Protocol
import de.mirator.csti.messaging.format.MsgObject
import de.mirator.csti.messaging.json.{DefaultJsonParser, DefaultJsonRenderer}
import de.mirator.csti.messaging.protobuf.Middleware.{MiddlewareMessage, Publish => PublishPb, Register => RegisterPb, Subscribe => SubscribePb, Unsubscribe => UnsubscribePb, Deregister => DeregisterPb}
import de.mirator.csti.messaging.protobuf.Middleware.MiddlewareMessage.Type
import de.mirator.csti.messaging.tunnel.{Publish, Register, RegisterAck, Subscribe, TunnelSerialization}
import de.mirator.csti.messaging.util.Success
import de.mirator.csti.middleware.Middleware.Config
import de.mirator.csti.middleware.messages._
import org.junit.{AfterClass, BeforeClass, Test}
import org.junit.Assert._

import scala.collection.JavaConverters._
import scala.concurrent.duration._
import scala.util.Try

object MiddlewareTest {
  var system: ActorSystem = _

  @BeforeClass def start(): Unit = {
    system = Middleware.start()
    // Waits until a plain connect to both the TCP and the WebSocket port succeeds, for at most 20
    // seconds, so that no test meets a refused connection.
    TestProbe()(system).awaitCond(
      Seq(Config.tcpPort, Config.websocketPort).forall(port => Try(new Socket("127.0.0.1", port).close()).isSuccess),
      20.seconds)
  }

  @AfterClass def stop(): Unit = TestKit.shutdownActorSystem(system)

  /**
   * Sets the type and lets the caller's function add the matching payload, so publish and
   * subscribe fill only their own sub-message.
   */
  def message(tpe: Type)(build: MiddlewareMessage.Builder => MiddlewareMessage.Builder) =
    build(MiddlewareMessage.newBuilder().setType(tpe)).build()
  def publish(group: String, agent: String, msg: String) = message(Type.PUBLISH)(_.setPublish(
    PublishPb.newBuilder().setGroup(group).setSenderId(agent).setFormat(PublishPb.Format.JSON).setMsg(ByteString.copyFromUtf8(msg))))
  def subscribe(group: String, agent: String) = message(Type.SUBSCRIBE)(_.setSubscribe(SubscribePb.newBuilder().setGroup(group).setAgentId(agent)))

  /** An agent on a TCP connection: varint-length-prefixed MiddlewareMessages. */
  class TcpAgent {
    val socket = new Socket("127.0.0.1", Config.tcpPort)
    // A read blocks for at most 10 seconds and then throws SocketTimeoutException instead of
    // hanging the test.
    socket.setSoTimeout(10000)
    def send(msg: MiddlewareMessage): Unit = msg.writeDelimitedTo(socket.getOutputStream)
    def receive(): MiddlewareMessage = MiddlewareMessage.parseDelimitedFrom(socket.getInputStream)
    def received(): String = receive().getPublish.getMsg.toStringUtf8
    def register(name: String): String = {
      send(message(Type.REGISTER)(_.setRegister(RegisterPb.newBuilder().setName(name))))
      val ack = receive().getRegisterAck
      assertEquals(name, ack.getName)
      ack.getAgentId
    }
    /**
     * The 1-second timeout stays set on the socket afterwards. Only a timed-out read counts as
     * nothing: on a closed stream parseDelimitedFrom returns null, which counts as a success here
     * and so gives false.
     */
    def receivesNothing(): Boolean = {
      socket.setSoTimeout(1000)
      Try(receive()).failed.toOption.exists(_.isInstanceOf[SocketTimeoutException])
    }
  }

  /** An agent on a WebSocket: tunnel messages as JSON text. */
  class WebsocketAgent {
    val frames = new LinkedBlockingQueue[String]()
    val ended = new CompletableFuture[AnyRef]()
    val socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(
      URI.create(s"ws://127.0.0.1:${Config.websocketPort}/connect"), new WebSocket.Listener {
        // request(1) asks for the next frame; without it the listener would get no more text after
        // the first.
        override def onText(ws: WebSocket, data: CharSequence, last: Boolean) = { frames.put(data.toString); ws.request(1); null }
        override def onClose(ws: WebSocket, code: Int, reason: String) = { ended.complete(reason); null }
        // ended completes with the close reason or with the error, so a test can wait until the
        // server drops the connection.
        override def onError(ws: WebSocket, error: Throwable): Unit = ended.complete(error)
      }).join()
    def send(text: String): Unit = socket.sendText(text, true).join()
    def send(msg: MsgObject): Unit = send(DefaultJsonRenderer.stringify(msg))
    def receive(): Any = {
      // poll waits up to 10 seconds; an unparsable or non-object frame, or a message the tunnel
      // deserializer rejects, ends in a MatchError.
      val Success(json: MsgObject, _) = DefaultJsonParser.parse(frames.poll(10, TimeUnit.SECONDS))
      val Success(Envelope(msg, _), _) = TunnelSerialization.TunnelDeserializer.deserialize(json)
      msg
    }
    def register(name: String): String = {
      send(TunnelSerialization.RegisterFormat.serialize(Register(name)))
      val RegisterAck(`name`, id) = receive()
      id
    }
  }
}

class MiddlewareTest {
  import MiddlewareTest._

  @Test def startsAsClusterNode(): Unit =
    TestProbe()(system).awaitCond(Cluster(system).selfMember.status == MemberStatus.Up, 20.seconds)

  @Test def tcpAgentsRegisterSubscribePublishAndUnsubscribe(): Unit = {
    val a, b = new TcpAgent
    val idA = a.register("A")
    val idB = b.register("B")
    assertNotEquals(idA, idB)
    b.send(subscribe("g", idB))
    // ActorHandler drops SubscribeAck, so nothing tells the agent that the subscription is in
    // place; the pause lets the group state apply it before the publish.
    Thread.sleep(500)
    a.send(publish("g", idA, "hello"))
    val delivered = b.receive().getPublish
    assertEquals(("g", idA, "hello"), (delivered.getGroup, delivered.getSenderId, delivered.getMsg.toStringUtf8))
    b.send(message(Type.UNSUBSCRIBE)(_.setUnsubscribe(UnsubscribePb.newBuilder().setGroup("g").setAgentId(idB))))
    Thread.sleep(500)
    a.send(publish("g", idA, "again"))
    // Publishing to a group that nobody joined reaches no one; together with the group b left,
    // this means b must stay silent for the one-second window.
    a.send(publish("nobody", idA, "lost"))
    assertTrue(b.receivesNothing())
  }

  @Test def serverOnAPortInUseFailsToStart(): Unit = {
    val taken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    // The constructor itself must fail with BindException when its port is already bound.
    try assertTrue(Try(new server.TCPServer("127.0.0.1", taken.getLocalPort, system, system.deadLetters, system.deadLetters)).failed.get.isInstanceOf[BindException])
    finally taken.close()
  }

  @Test def clusterClientWatchesAndQueries(): Unit = {
    val clientSystem = ActorSystem("client", ConfigFactory.parseString(
      "akka.actor.provider = remote, akka.remote.artery.canonical.port = 0").withFallback(ConfigFactory.load()))
    try {
      val client = clientSystem.actorOf(ClusterClient.props(ClusterClientSettings(clientSystem).withInitialContacts(
        Set(ActorPath.fromString("akka://middleware@127.0.0.1:2551/system/receptionist")))))
      val probe = TestProbe()(clientSystem)
      // With localAffinity, Send prefers the actor at that path on the node it reaches; the probe,
      // as the sender, gets the reply.
      def ask(path: String, msg: Any): Unit = client.tell(ClusterClient.Send(s"/user/middleware/$path", msg, localAffinity = true), probe.ref)
      val agent = new TcpAgent
      val id = AgentId(agent.register("watched"))
      ask("groups", Watch(id, probe.ref))
      probe.expectMsg(15.seconds, AgentFound(true))
      ask("groups", GetAgentsNamesById(Set(id, AgentId("unknown"))))
      probe.expectMsg(AgentNamesById(Map(id -> "watched")))
      ask("groups", GetNodeList)
      // The middleware is the only cluster node, so the list holds its own address alone.
      probe.expectMsg(NodeList(List("akka://middleware@127.0.0.1:2551")))
      agent.send(publish("monitored", id.value, "counted"))
      // Publish has no reply, so the pause lets it reach monitoring before the report is
      // requested.
      Thread.sleep(500)
      ask("monitoring", RequestMessagesPublishedReport)
      assertEquals(Some(1L), probe.expectMsgType[MessagesPublishedReport].count.get((id, "monitored")))
      agent.send(message(Type.DEREGISTER)(_.setDeregister(DeregisterPb.newBuilder().setId(id.value))))
      probe.expectMsg(AgentTerminated(id))
      ask("groups", Watch(AgentId("unknown"), probe.ref))
      probe.expectMsg(AgentFound(false))
    } finally TestKit.shutdownActorSystem(clientSystem)
  }

  @Test def websocketAgentTalksWithTcpAgent(): Unit = {
    val ws = new WebsocketAgent
    val tcp = new TcpAgent
    val idWs = ws.register("w")
    val idTcp = tcp.register("t")
    ws.send(TunnelSerialization.SubscribeFormat.serialize(Subscribe("both", idWs)))
    tcp.send(subscribe("both", idTcp))
    Thread.sleep(500)
    ws.send(TunnelSerialization.PublishFormat.serialize(Publish("both", idWs, "text")))
    assertEquals("text", tcp.received())
    // Besides tunnel JSON text, the WebSocket also accepts a binary frame that carries a protobuf
    // MiddlewareMessage.
    ws.socket.sendBinary(ByteBuffer.wrap(publish("both", idWs, "binary").toByteArray), true).join()
    assertEquals("binary", tcp.received())
    tcp.send(publish("both", idTcp, "tcp"))
    // The WebSocket agent is subscribed too, so it gets its own two messages back before the TCP
    // one, in the order they were sent.
    assertEquals(Seq(idWs -> "text", idWs -> "binary", idTcp -> "tcp"), Seq.fill(3)(ws.receive()).map { case Publish("both", sender, msg) => sender -> msg })
  }

  @Test def badWebsocketTextEndsOnlyItsConnection(): Unit = {
    // Bad text ends only the sending connection: the server closes both of these, while a fresh
    // connection can still register.
    val notJson, unknownType = new WebsocketAgent
    notJson.send("not json")
    unknownType.send("""{"tpe":"de.mirator.csti.messaging.tunnel.Unknown"}""")
    notJson.ended.get(10, TimeUnit.SECONDS)
    unknownType.ended.get(10, TimeUnit.SECONDS)
    new WebsocketAgent().register("still served")
  }

  @Test def indexPageOnlyAtRootForGet(): Unit = {
    // a new client each time: the server closes the connection after a response that is not 200
    def request(method: String, path: String) = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${Config.websocketPort}$path"))
      .method(method, HttpRequest.BodyPublishers.noBody()).build(), BodyHandlers.ofString())
    // A GET of /index.html returns the WebSocket address; an unknown path gives 404, and a POST is
    // refused with 403.
    val index = request("GET", "/index.html")
    assertEquals((200, s"websocket at ws://127.0.0.1:${Config.websocketPort}/connect"), (index.statusCode, index.body))
    assertEquals(404, request("GET", "/other").statusCode)
    assertEquals(403, request("POST", "/").statusCode)
  }

  @Test def discoveryAnswersOverMulticastAndUnicastAfterInvalidDatagram(): Unit = {
    val socket = new MulticastSocket(new InetSocketAddress("127.0.0.1", 0))
    socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1")))
    socket.setSoTimeout(10000)
    val request = MiddlewareDiscoveryMessage.newBuilder().setType(MiddlewareDiscoveryMessage.Type.DISCOVER).build().toByteArray
    for (host <- Seq(Config.discoveryMulticastGroup, "127.0.0.1")) {
      val to = new InetSocketAddress(host, Config.discoveryPort)
      // The garbage datagram goes first: the discovery service must skip it and still answer the
      // real request that follows.
      socket.send(new DatagramPacket("garbage".getBytes, 7, to))
      socket.send(new DatagramPacket(request, request.length, to))
      val packet = new DatagramPacket(new Array[Byte](1500), 1500)
      socket.receive(packet)
      val reply = MiddlewareDiscoveryMessage.parseFrom(ByteBuffer.wrap(packet.getData, 0, packet.getLength))
      assertEquals(MiddlewareDiscoveryMessage.Type.REPLY, reply.getType)
      // The reply lists exactly one TCP and one WebSocket address, both on loopback with the
      // configured ports.
      assertEquals(Set(("127.0.0.1", Config.tcpPort, Protocol.TCP), ("127.0.0.1", Config.websocketPort, Protocol.WEBSOCKET)),
        reply.getReply.getAdressesList.asScala.map(a => (a.getHostname, a.getPort, a.getProtocol)).toSet)
    }
    socket.close()
  }
}

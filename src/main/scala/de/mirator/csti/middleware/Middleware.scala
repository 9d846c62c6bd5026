/*
 * Boots a middleware node: the root actor starts monitoring and group-registration children, a
 * cluster singleton for group state, and client servers for SCTP (only when the platform supports
 * it), TCP and Websocket. While starting the servers, preStart collects each one's protocol, host
 * and port into an address set, then, if discovery is enabled, hands that set to multicast
 * discovery servers that announce it. postStop shuts every server down and clears the fields. The
 * actor itself only logs any message it receives, and all settings come from the loaded
 * configuration under the "middleware" keys.
 */
package de.mirator.csti.middleware

import akka.actor.{Actor, ActorContext, ActorSystem, PoisonPill, Props}
import akka.cluster.client.ClusterClientReceptionist
import akka.cluster.singleton.{ClusterSingletonManager, ClusterSingletonManagerSettings}
import com.typesafe.config.ConfigFactory
import net.devsupport.middleware.groups.{GroupRegistration, GroupState}
import net.devsupport.middleware.monitoring.MonitoringAgent
import de.mirator.csti.middleware.server.{SCTPServer, TCPServer, WebsocketServer}
import de.mirator.csti.middleware.discovery.DiscoveryServer
import de.mirator.csti.middleware.util.{MiddlewareAddress, SCTP, SCTPSupport, TCP, Websocket}

import java.net.{InetAddress, NetworkInterface}
import scala.collection.mutable

object Middleware {

  /**
   * Values are read once, on first access to this object; a missing or mistyped key throws a
   * config exception at that point, which aborts startup.
   */
  object Config {
    val config = ConfigFactory.load()
    val defaultHostname = config.getString("middleware.hostname")
    val sctpPort = config.getInt("middleware.sctp.port")
    val tcpPort = config.getInt("middleware.tcp.port")
    val websocketPort = config.getInt("middleware.websocket.port")
    val discoveryActive = config.getBoolean("middleware.discovery.active")
    val discoveryMulticastGroup = config.getString("middleware.discovery.group")
    val discoveryPort = config.getInt("middleware.discovery.port")
  }

  /**
   * The constructor call is passed by name, so each actor creation builds a fresh Middleware bound
   * to the given hostname.
   */
  def props(hostname: String) = Props(new Middleware(hostname))

  /**
   * Starts the middleware as the actor "middleware" of a cluster node. application.conf names the
   * node as its own seed, so the node forms the cluster by itself.
   */
  def start(): ActorSystem = {
    val system = ActorSystem("middleware")
    system.actorOf(props(Config.defaultHostname), "middleware")
    system
  }

  def main(args: Array[String]): Unit = start()
}

class Middleware(val hostname: String) extends Actor {

  /**
   * Both children are created during construction, before preStart runs, so their refs are ready
   * to pass to the singleton and the servers.
   */
  val monitoring = context.actorOf(Props[MonitoringAgent], "monitoring")
  val groups = context.actorOf(Props[GroupRegistration], "groups")
  var sctpServer: Option[SCTPServer] = None
  var tcpServer: Option[TCPServer] = None
  var websocketServer: Option[WebsocketServer] = None
  /**
   * A Seq rather than an Option because the wildcard-address branch can yield several discovery
   * servers.
   */
  var discoveryServer: Seq[DiscoveryServer] = Seq.empty

  override def preStart(): Unit = {
    val clusterReceptionist = ClusterClientReceptionist(context.system)
    // GroupState gets the monitoring ref; the singleton manager is created as a child of this
    // actor's context.
    startSingleton(context, GroupState.props(monitoring), "group-state")
    clusterReceptionist.registerService(groups)
    clusterReceptionist.registerService(monitoring)
    println("middleware services started")
    // Only started servers are added, so discovery announces SCTP only when it is supported; the
    // set is frozen with toSet before being handed over.
    val addresses = mutable.Set.empty[MiddlewareAddress]
    if (SCTPSupport.isSCTPSupported) {
      sctpServer = Some(new SCTPServer(hostname, Middleware.Config.sctpPort, context, groups, monitoring))
      println(s"SCTP server started $hostname:${Middleware.Config.sctpPort}")
      addresses += MiddlewareAddress(SCTP, hostname, Middleware.Config.sctpPort)
    } else {
      println("SCTP is not supported on this platform.")
    }
    tcpServer = Some(new TCPServer(hostname, Middleware.Config.tcpPort, context, groups, monitoring))
    addresses += MiddlewareAddress(TCP, hostname, Middleware.Config.tcpPort)
    websocketServer = Some(new WebsocketServer(hostname, Middleware.Config.websocketPort, "/connect", context, groups, monitoring))
    addresses += MiddlewareAddress(Websocket, hostname, Middleware.Config.websocketPort)
    println(s"TCP server started $hostname:${Middleware.Config.tcpPort}")
    println(s"Websocket server started $hostname:${Middleware.Config.websocketPort}")
    if (Middleware.Config.discoveryActive) {
      // the wildcard address announces on every interface, otherwise only on the one owning the hostname
      discoveryServer = if (hostname == "0.0.0.0") {
        DiscoveryServer.listenToAllInterfaces(Middleware.Config.discoveryMulticastGroup, Middleware.Config.discoveryPort, addresses.toSet)
      } else {
        // Resolves the hostname to an address and looks up the network interface that owns it, so
        // discovery listens on that interface alone.
        DiscoveryServer.listenTo(
          NetworkInterface.getByInetAddress(InetAddress.getByName(hostname)),
          Middleware.Config.discoveryMulticastGroup,
          Middleware.Config.discoveryPort,
          addresses.toSet
        ).toSeq
      }
      discoveryServer.foreach(ds =>
        println(s"Middleware Discovery Server is listening on interfaces ${ds.networkInterface} - ${ds.group}:${ds.port}.")
      )
    }
    println("middleware started")
  }

  /**
   * Each server is shut down and its field reset; a server that never started (None or an empty
   * Seq) is skipped by foreach.
   */
  override def postStop(): Unit = {
    sctpServer.foreach(_.shutdown())
    sctpServer = None
    tcpServer.foreach(_.shutdown())
    tcpServer = None
    websocketServer.foreach(_.shutdown())
    websocketServer = None
    discoveryServer.foreach(_.shutdown())
    discoveryServer = Seq.empty
  }

  override def receive = {
    case any => println(s"middleware: $any")
  }

  /**
   * Wraps the props in a ClusterSingletonManager that stops the singleton with PoisonPill on
   * handover; for example, "group-state" yields the manager name "group-state-singleton".
   */
  def startSingleton(factory: ActorContext, props: Props, name: String) = {
    val properties = ClusterSingletonManager.props(
      singletonProps = props, terminationMessage = PoisonPill,
      settings = ClusterSingletonManagerSettings(context.system))
    factory.actorOf(properties, name + "-singleton")
  }
}

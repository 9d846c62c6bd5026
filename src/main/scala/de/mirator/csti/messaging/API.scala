package de.mirator.csti.messaging

import de.mirator.csti.messaging.info.ArtifactInfo
import de.mirator.csti.messaging.serialization.{APIDeserializer, Serializer}
import de.mirator.csti.messaging.serialization.circe.{CirceAPIDeserializer, CirceSerializer}

/** Control message to a tunnel.
 *
 * @param group the group to subscribe to. */
case class Subscribe(group: String)
/** Acknowledgement for a successful [[Subscribe]].
 *
 * @param group the group subscribed to. */
case class SubscribeAck(group: String)
/** Control message to a tunnel.
 *
 * @param group the group to unsubscribe from. */
case class Unsubscribe(group: String)
/** Acknowledgement for a successful [[Unsubscribe]].
 *
 * @param group the group unsubscribed from. */
case class UnsubscribeAck(group: String)
/** Control message to a tunnel.
 *
 * @param group the group to publish to.
 * @param msg the actual message. */
case class Publish(group: String, msg: String)

/**
 * Import these implicits where tunnel control messages are written or read; the five message types
 * share this one set.
 */
object TunnelSerialization {
  import io.circe.generic.auto._
  import de.mirator.csti.messaging.serialization.circe.CirceDeserializer

  /**
   * Encoders are derived from the case-class fields, so the field names become the JSON keys, and
   * renaming a field changes the wire format.
   */
  implicit val SubscribeFormat: Serializer[Subscribe] = new CirceSerializer[Subscribe]
  implicit val SubscribeAckFormat: Serializer[SubscribeAck] = new CirceSerializer[SubscribeAck]
  implicit val UnsubscribeFormat: Serializer[Unsubscribe] = new CirceSerializer[Unsubscribe]
  implicit val UnsubscribeAckFormat: Serializer[UnsubscribeAck] = new CirceSerializer[UnsubscribeAck]
  implicit val PublishFormat: Serializer[Publish] = new CirceSerializer[Publish]
  /**
   * One deserializer covers all five message types, so a message type not listed here is never
   * decoded.
   */
  implicit val TunnelDeserializer: APIDeserializer = CirceAPIDeserializer(
    Set(ArtifactInfo("de.mirator.csti.messaging", "messaging-api", "2.0.0-SNAPSHOT")),
    new CirceDeserializer[Subscribe],
    new CirceDeserializer[SubscribeAck],
    new CirceDeserializer[Unsubscribe],
    new CirceDeserializer[UnsubscribeAck],
    new CirceDeserializer[Publish]
  )
}

/*
 * Gathers the JSON codecs for the seven tunnel message case classes, so code that imports these
 * implicits can write each message and read it back. Circe's generic auto derivation builds the
 * codecs from each case class's field names. Each serializer handles exactly one class, while one
 * APIDeserializer bundles all seven decoders with the artifact info.
 */
package de.mirator.csti.messaging.tunnel

import de.mirator.csti.messaging.info.ArtifactInfo
import de.mirator.csti.messaging.serialization.circe.{CirceAPIDeserializer, CirceDeserializer, CirceSerializer}
import de.mirator.csti.messaging.serialization.{APIDeserializer, Serializer}
import io.circe.generic.auto._

object TunnelSerialization {

    implicit val RegisterFormat: Serializer[Register] = new CirceSerializer[Register]
    implicit val RegisterAckFormat: Serializer[RegisterAck] = new CirceSerializer[RegisterAck]
    implicit val SubscribeFormat: Serializer[Subscribe] = new CirceSerializer[Subscribe]
    implicit val SubscribeAckFormat: Serializer[SubscribeAck] = new CirceSerializer[SubscribeAck]
    implicit val UnsubscribeFormat: Serializer[Unsubscribe] = new CirceSerializer[Unsubscribe]
    implicit val UnsubscribeAckFormat: Serializer[UnsubscribeAck] = new CirceSerializer[UnsubscribeAck]
    implicit val PublishFormat: Serializer[Publish] = new CirceSerializer[Publish]

    /**
     * A new message type needs both a serializer above and a decoder entry here, or it can be
     * written but not read back.
     */
    implicit val TunnelDeserializer: APIDeserializer = CirceAPIDeserializer(
            Set(ArtifactInfo("de.mirator.csti.messaging.tunnel", "tunnel-api", "2.0.0-SNAPSHOT")),
            new CirceDeserializer[Register],
            new CirceDeserializer[RegisterAck],
            new CirceDeserializer[Subscribe],
            new CirceDeserializer[SubscribeAck],
            new CirceDeserializer[Unsubscribe],
            new CirceDeserializer[UnsubscribeAck],
            new CirceDeserializer[Publish]
    )

}

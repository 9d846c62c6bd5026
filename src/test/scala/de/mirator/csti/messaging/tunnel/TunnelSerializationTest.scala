/*
 * Round-trips every tunnel message type through JSON text, first through the Java facade and then
 * through the Scala control formats, and expects each message to come back unchanged with an empty
 * header.
 */
package de.mirator.csti.messaging.tunnel

import de.mirator.csti.messaging.{EmptyHeader, Envelope}
import de.mirator.csti.messaging.format.MsgObject
import de.mirator.csti.messaging.json.{DefaultJsonParser, DefaultJsonRenderer}
import de.mirator.csti.messaging.serialization.{APIDeserializer, Serializer}
import de.mirator.csti.messaging.util.Success
import de.mirator.csti.messaging
import org.junit.Test
import org.junit.Assert._

class TunnelSerializationTest {

  private def roundTrip[T](msg: T, format: Serializer[T], deserializer: APIDeserializer): Unit = {
    // Going through rendered text and the parser, not the tree alone, tests what a connection
    // really sends; the pattern throws a MatchError unless parsing succeeds with an object.
    val Success(json: MsgObject, _) = DefaultJsonParser.parse(DefaultJsonRenderer.stringify(format.serialize(msg)))
    assertEquals(Success(Envelope(msg, EmptyHeader)), deserializer.deserialize(json))
  }

  @Test def tunnelMessagesRoundTripThroughTheJavaFacade(): Unit = {
    import japi.TunnelSerialization._
    roundTrip(Register("a"), RegisterFormat, TunnelDeserializer)
    roundTrip(RegisterAck("a", "1"), RegisterAckFormat, TunnelDeserializer)
    roundTrip(Subscribe("g", "1"), SubscribeFormat, TunnelDeserializer)
    roundTrip(SubscribeAck("g", "1"), SubscribeAckFormat, TunnelDeserializer)
    roundTrip(Unsubscribe("g", "1"), UnsubscribeFormat, TunnelDeserializer)
    roundTrip(UnsubscribeAck("g", "1"), UnsubscribeAckFormat, TunnelDeserializer)
    roundTrip(Publish("g", "1", """{"a":"b"}"""), PublishFormat, TunnelDeserializer)
    // The facade must hand out the very same deserializer instance as the Scala object.
    assertSame(TunnelSerialization.TunnelDeserializer, TunnelDeserializer)
  }

  @Test def controlMessagesRoundTrip(): Unit = {
    import messaging.TunnelSerialization._
    // These control messages from the messaging package take only a group, plus the text for
    // Publish, without the agent id that the tunnel versions carry.
    roundTrip(messaging.Subscribe("g"), SubscribeFormat, TunnelDeserializer)
    roundTrip(messaging.SubscribeAck("g"), SubscribeAckFormat, TunnelDeserializer)
    roundTrip(messaging.Unsubscribe("g"), UnsubscribeFormat, TunnelDeserializer)
    roundTrip(messaging.UnsubscribeAck("g"), UnsubscribeAckFormat, TunnelDeserializer)
    roundTrip(messaging.Publish("g", "m"), PublishFormat, TunnelDeserializer)
  }
}

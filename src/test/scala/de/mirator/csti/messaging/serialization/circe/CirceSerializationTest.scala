/*
 * Checks the circe-based serializer and API deserializer on the generic message tree: a "tpe"
 * field names the runtime class, a header appears only when it is non-empty, non-object values are
 * wrapped under "value", and deserializers state the reason for each failure and can be joined
 * with ++.
 */
package de.mirator.csti.messaging.serialization.circe

import de.mirator.csti.messaging.{EmptyHeader, Envelope, Header}
import de.mirator.csti.messaging.format._
import de.mirator.csti.messaging.util.{Error, Success}
import io.circe.generic.auto._
import org.junit.Test
import org.junit.Assert._

/**
 * Serializing a Circle through a Shape serializer shows that the hint comes from the value's
 * class, not from the static type.
 */
sealed trait Shape
case class Circle(radius: Long) extends Shape
case class Note(text: String)

class CirceSerializationTest {
  val notes = new CirceSerializer[Note]
  val noteDeserializer = CirceAPIDeserializer(Set.empty, new CirceDeserializer[Note])

  @Test def serializerAddsTypeHintAndNestsOnlyANonEmptyHeader(): Unit = {
    assertEquals(MsgObject(Map("text" -> MsgString("hi"), "tpe" -> MsgString(classOf[Note].getName))), notes.serialize(Note("hi"), EmptyHeader))
    val withHeader = notes.serialize(Note("hi"), Header(Map("replyTo" -> "x")))
    assertEquals(Some(MsgObject(Map("replyTo" -> MsgString("x")))), withHeader / "header")
    assertEquals(Success(Envelope(Note("hi"), Header(Map("replyTo" -> "x")))), noteDeserializer.deserialize(withHeader))
  }

  @Test def nonObjectValueRoundTripsUnderValueField(): Unit = {
    val wrapped = new CirceSerializer[String].serialize("hi")
    assertEquals(MsgObject(Map("value" -> MsgString("hi"), "tpe" -> MsgString("java.lang.String"))), wrapped)
    assertEquals(Success(Envelope("hi", EmptyHeader)), CirceAPIDeserializer(Set.empty, new CirceDeserializer[String]).deserialize(wrapped))
  }

  @Test def interfaceTypeIsHintedByRuntimeClass(): Unit =
    assertEquals(Some(MsgString(classOf[Circle].getName)), new CirceSerializer[Shape].serialize(Circle(1)) / "tpe")

  @Test def apiDeserializerSaysWhyItCannot(): Unit = {
    // Each missing or unusable tpe yields a one-reason Error: the field is absent, it is not a
    // string (the message names the node's class), or no deserializer handles the class name.
    assertEquals(Error("Field tpe is not defined"), noteDeserializer.deserialize(MsgObject(Map.empty)))
    assertEquals(Error(s"Field tpe is invalid (found ${classOf[MsgLong].getName})"), noteDeserializer.deserialize(MsgObject(Map("tpe" -> MsgLong(1)))))
    assertEquals(Error("No deserializer found for other"), noteDeserializer.deserialize(MsgObject(Map("tpe" -> MsgString("other")))))
  }

  @Test def joinedDeserializersTryLeftFirstAndJoinBothErrors(): Unit = {
    val joined = noteDeserializer ++ CirceAPIDeserializer(Set.empty, new CirceDeserializer[Circle])
    assertEquals(Success(Envelope(Circle(2), EmptyHeader)), joined.deserialize(new CirceSerializer[Circle].serialize(Circle(2))))
    // An unknown tpe fails on both sides with the same reason, so the joined Error holds that
    // reason twice, the left side's first.
    assertEquals(Error(Seq("No deserializer found for x", "No deserializer found for x")), joined.deserialize(MsgObject(Map("tpe" -> MsgString("x")))))
  }
}

package de.mirator.csti.messaging.serialization

import de.mirator.csti.messaging.format.{MsgObject, MsgString, MsgValue}
import de.mirator.csti.messaging.{EmptyHeader, Header}

object Serializer {

  object HeaderSerializer extends Serializer[Header] {
    def serialize(header: Header) = {

      MsgObject(header.values mapValues { v => MsgString(v) })
    }
  }
}

/**
 * Trait for all Serializers
 * @tparam T Type of the objects that can be serialized by this Serializer
 */
trait Serializer[T] extends InternalSerializer[T] {

  /**
   * Narrowed from MsgValue to MsgObject so the header overload below can add a key to the result.
   */
  def serialize(obj: T): MsgObject

  def serialize(obj: T, header: Header): MsgObject = {
    val msg = serialize(obj)

    header match {
      // EmptyHeader leaves the message unchanged. Any other header is nested under the "header"
      // key.
      case EmptyHeader => msg
      case _ => msg + ("header" -> Serializer.HeaderSerializer.serialize(header))
    }
  }
}

/**
 * Base trait for serializers that turn an object into any message value.
 */
trait InternalSerializer[T] {

  def serialize(obj: T): MsgValue
}

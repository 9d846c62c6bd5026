package de.mirator.csti.messaging.serialization

import de.mirator.csti.messaging.Envelope
import de.mirator.csti.messaging.format.MsgObject
import de.mirator.csti.messaging.info.ArtifactInfo
import de.mirator.csti.messaging.util.{Error, Result, Success}

/**
 * Trait for all Deserializers used by the public API of the messaging framework.
 */
trait APIDeserializer {

  val artifacts: Set[ArtifactInfo]

  /**
   * Test whether an object with the given hint can be deserialized
   *
   * @param typeHint The type hint to be tested
   * @return True if an object with the giben type hint can be deserialized
   */
  def canDeserialize(typeHint: String): Boolean

  /**
   * Deserialize an objects
   *
   * @param s Value to be deserialized
   * @return The deserialized object
   */
  def deserialize(s: MsgObject): Result[Envelope[Any]]

  /**
   * Creates a new [[de.mirator.csti.messaging.serialization.APIDeserializer]] that applies this and the
   * other [[de.mirator.csti.messaging.serialization.APIDeserializer]].
   *
   * @param other The other [[de.mirator.csti.messaging.serialization.APIDeserializer]]
   * @return The newly created [[de.mirator.csti.messaging.serialization.APIDeserializer]]
   */
  def ++(other: APIDeserializer) = new APIDeserializer {

    // Union of both artifact sets, so an artifact present on both sides appears once.
    val artifacts = APIDeserializer.this.artifacts ++ other.artifacts

    // True if either side accepts the hint. deserialize does not consult this and simply tries
    // both in turn.
    def canDeserialize(typeHint: String) = {
      APIDeserializer.this.canDeserialize(typeHint) || other.canDeserialize(typeHint)
    }

    // The left deserializer is always tried first, and the right one runs only when the left
    // returns an Error. So if both can decode a message, the left result wins. When both fail, the
    // two errors are joined with ++, left first.
    def deserialize(s: MsgObject) = APIDeserializer.this.deserialize(s) match {
      case e1: Error => other.deserialize(s) match {
        case e2: Error => e1 ++ e2
        case result: Success[Envelope[Any]] => result
      }
      case result: Success[Envelope[Any]] => result
    }
  }
}

/**
 * Trait for all deserializers.
  *
  * Type T is the return type or supertype of the return types of the Deserializers deserialize method.
 */
trait Deserializer[+T] {

  /**
    * Gives the type that will be present in a message envelope if the payload contains an object
    * that could be deserialized by this Deserializer.
    */
  val typeHint: String

  /**
   * Deserialize a message envelope with payload
    *
    * @param s Object to be deserialized
   * @return The deserialized object
   */
  def deserialize[A >: T](s: MsgObject): Result[Envelope[A]]
}

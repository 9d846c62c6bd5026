/*
 * Converts between circe Json and the MsgValue tree so that typed values can travel as message
 * objects. CirceSerializer encodes a T, nests non-object results under "value" and adds a "tpe"
 * field naming the class. CirceDeserializer decodes the whole object, or falls back to its "value"
 * field, and attaches an optional string "header". CirceAPIDeserializer reads "tpe" and dispatches
 * to the deserializer registered under that exact type hint.
 */
package de.mirator.csti.messaging.serialization.circe

import scala.reflect.ClassTag

import de.mirator.csti.messaging._
import de.mirator.csti.messaging.format._
import de.mirator.csti.messaging.info.ArtifactInfo
import de.mirator.csti.messaging.serialization._
import de.mirator.csti.messaging.util.{Error, Result, Success}
import io.circe._

private[circe] object CirceHelper {
  val headerDecoder: Decoder[Map[String, String]] = implicitly[Decoder[Map[String, String]]]

  /**
   * Numbers that fit a Long become MsgLong and all others become MsgNumber, e.g. 3 gives
   * MsgLong(3) and 2.5 gives MsgNumber(2.5).
   */
  def circeJsonToMessage(json: Json): MsgValue = json.fold(
    MsgNull,
    b => if (b) MsgTrue else MsgFalse,
    n => n.toLong.map(MsgLong).getOrElse(MsgNumber(n.toDouble)),
    s => MsgString(s),
    arr => MsgArray(arr.map(circeJsonToMessage)),
    obj => MsgObject(obj.toMap.map{ case (k, v) => k -> circeJsonToMessage(v) })
  )

  def messageToCirceJson(msg: MsgValue): Json = msg match {
    case MsgString(s) => Json.fromString(s)
    case MsgLong(n) => Json.fromLong(n)
    // NaN and infinities cannot be JSON numbers, so circe emits them as strings.
    case MsgNumber(n) => Json.fromDoubleOrString(n)
    case MsgTrue => Json.True
    case MsgFalse => Json.False
    case MsgNull => Json.Null
    case MsgArray(arr) => Json.arr(arr.map(messageToCirceJson): _*)
    case MsgObject(values) => Json.obj(values.map { case (k,v) =>
      k -> messageToCirceJson(v)
    }.toSeq: _*)
  }

  /**
   * A serializer can only add its type hint to an object, so a bare value such as MsgLong(5)
   * becomes {"value": 5}.
   */
  def wrapByObject(msg: MsgValue): MsgObject = msg match {
    case obj: MsgObject => obj
    case _ => MsgObject(Map("value" -> msg))
  }

  def addTypeHint(msg: MsgObject, hint: String): MsgObject = {
    msg + ("tpe" -> MsgString(hint))
  }
}

class CirceSerializer[T: ClassTag](implicit encoder: Encoder[T]) extends Serializer[T] {
  import CirceHelper._

  /**
   * For interface types the hint is taken from each object's runtime class, so that hint must
   * equal some registered deserializer's typeHint.
   */
  private val tpe: Class[_] = implicitly[ClassTag[T]].runtimeClass
  val isInterface: Boolean = tpe.isInterface
  val typeHint: String = tpe.getName
  // for interface types the concrete runtime class is used as type hint
  def serialize(obj: T): MsgObject = addTypeHint(
    wrapByObject(circeJsonToMessage(encoder(obj))),
    if(isInterface) obj.getClass.getName else typeHint)

}

class CirceInternalSerializer[T](implicit encoder: Encoder[T]) extends InternalSerializer[T] {
  import CirceHelper._
  def serialize(obj: T): MsgValue = circeJsonToMessage(encoder(obj))
}

class CirceDeserializer[T: ClassTag](implicit decoder: Decoder[T]) extends Deserializer[T] {

  val typeHint: String = implicitly[ClassTag[T]].runtimeClass.getName

  def deserialize[A >: T](msg: MsgObject): Result[Envelope[A]] = {
    // The decoder receives the whole object, including the "tpe" and "header" fields. If that
    // fails, it gets the value that wrapByObject nested under "value".
    val cursor = CirceHelper.messageToCirceJson(msg).hcursor
    // If both decoding attempts fail, the error from the whole-object attempt is the one reported.
    decoder.apply(cursor).left.flatMap(failure => decoder.tryDecode(cursor.downField("value")).left.map(_ => failure)).fold(
      failure => Error(failure.getMessage()),
      success => {
        // A missing header, a header that is not an object, or one whose values are not all
        // strings gives EmptyHeader rather than an error.
        val header = msg / "header" match {
          case Some(x: MsgObject) => {
            val cursor = CirceHelper.messageToCirceJson(x).hcursor
            CirceHelper.headerDecoder.apply(cursor).fold(
              _ => EmptyHeader,
              map => Header(map)
            )
          }
          case _ => EmptyHeader
        }
        Success(Envelope[A](success, header))
      })
  }

  override def toString(): String = s"CirceDeserializer($typeHint)"
}

object CirceAPIDeserializer {

  def apply(arts: Set[ArtifactInfo], deser: Deserializer[Any]*) = new APIDeserializer {

    val artifacts: Set[ArtifactInfo] = arts
    val deserializers: Map[String, Deserializer[Any]] =
      // When two deserializers share a type hint, the later one replaces the earlier in the map.
      deser.map(d => d.typeHint -> d)(scala.collection.breakOut)

    def canDeserialize(typeHint: String): Boolean = deserializers.contains(typeHint)

    def deserialize(msg: MsgObject): Result[Envelope[Any]] = {
      // A missing or non-string "tpe" returns an Error before any deserializer is looked up.
      val tpe = msg / "tpe" match {
        case Some(MsgString(s)) => s
        case Some(x) => return Error(s"Field tpe is invalid (found ${x.getClass.getName})")
        case None => return Error(s"Field tpe is not defined")
      }

      deserializers.get(tpe) match {
        case Some(d) => d.deserialize(msg)
        case None => Error(s"No deserializer found for $tpe")
      }
    }
  }
}

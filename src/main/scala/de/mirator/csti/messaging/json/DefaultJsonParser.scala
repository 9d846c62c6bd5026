/*
 * Turns a JSON string into a MsgValue tree by running jawn's parser with a private facade that
 * builds a MsgValue for each JSON node, then wraps the outcome in a Result.
 */
package de.mirator.csti.messaging.json

import de.mirator.csti.messaging.format._
import de.mirator.csti.messaging.util.{Error, Result, Success}
import jawn.{SimpleFacade, Parser => JawnParser}

import scala.util.{Failure, Try, Success => SuccessT}

object DefaultJsonParser extends JsonParser {
  def parse(in: String): Result[MsgValue] =
    JawnParser.parseFromString(in)(JawnFacade) match {
      case SuccessT(v) => Success(v)
      // A jawn parse failure becomes an Error holding only the exception's toString text.
      case Failure(e) => Error(e.toString)
    }

  private object JawnFacade extends SimpleFacade[MsgValue] {
    def jnull() = MsgNull
    def jfalse() = MsgFalse
    def jtrue() = MsgTrue
    def jnum(s: String) = MsgNumber(s.toDouble)
    /**
     * Integer literals outside the Long range, such as 9223372036854775808, become Doubles.
     */
    def jint(s: String): MsgValue = Try(MsgLong(s.toLong)).getOrElse(MsgNumber(s.toDouble))
    def jstring(s: String) = MsgString(s)
    def jarray(vs: List[MsgValue]) = MsgArray(vs)
    def jobject(vs: Map[String, MsgValue]) = MsgObject(vs)
  }
}

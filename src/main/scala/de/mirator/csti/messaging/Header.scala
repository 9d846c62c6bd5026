/*
 * Wraps a string map of message metadata and reads its identifier and reply-to entries as optional
 * values; EmptyHeader is a shared instance with no entries.
 */
package de.mirator.csti.messaging

object Header {
  object Constants {
    val Identifier = "identifier"
    val ReplyTo = "replyTo"
  }
}
case class Header(values: Map[String, String]) {
  import Header.Constants

  def identifier: Option[String] = values.get(Constants.Identifier)
  def replyTo: Option[String] = values.get(Constants.ReplyTo)
}
object EmptyHeader extends Header(Map.empty) {
  /**
   * Changes only the printed form, so EmptyHeader still equals any Header built from an empty map.
   */
  override val toString = "EmptyHeader"
}

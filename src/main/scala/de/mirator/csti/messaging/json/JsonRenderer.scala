package de.mirator.csti.messaging.json

import de.mirator.csti.messaging.format._

/**
 * Facade for a JSON renderer implementation.
 */
trait JsonRenderer {
  /**
   * Turns a MsgValue tree into JSON text, the inverse of JsonParser.parse.
   */
  def stringify(msg: MsgValue): String
}

package de.mirator.csti.messaging.json

import de.mirator.csti.messaging.format.MsgValue
import de.mirator.csti.messaging.util.Result

/**
 * Facade for a JSON parser implementation.
 */
trait JsonParser {
  /**
   * Parses a whole JSON text into a MsgValue, with failures reported through the Result.
   */
  def parse(in: String): Result[MsgValue]
}

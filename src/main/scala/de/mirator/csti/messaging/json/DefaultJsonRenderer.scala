/*
 * Serializes a MsgValue tree to compact JSON text, with no whitespace, by recursing through
 * render, which appends to one StringBuilder created per stringify call. Arrays and objects write
 * their first item before looping, so commas fall only between items. Strings and object keys both
 * pass through escape.
 */
package de.mirator.csti.messaging.json

import de.mirator.csti.messaging.format._

object DefaultJsonRenderer extends JsonRenderer {
  def stringify(msg: MsgValue): String = {
    val sb = new StringBuilder
    render(msg, sb)
    sb.toString
  }

  private final def render(msg: MsgValue, sb: StringBuilder): Unit = msg match {
    case MsgString(s)      => escape(s, sb)
    case MsgLong(n)        => sb ++= n.toString
    // Doubles use Scala's toString, so a whole-number double such as 3.0 renders as "3.0", unlike
    // a MsgLong 3.
    case MsgNumber(n)      => sb ++= n.toString
    case MsgTrue           => sb ++= "true"
    case MsgFalse          => sb ++= "false"
    case MsgNull           => sb ++= "null"
    case MsgArray(arr)     => renderArray(arr, sb)
    case MsgObject(values) => renderObject(values, sb)
  }

  private final def renderArray(arr: Seq[MsgValue], sb: StringBuilder): StringBuilder = {
    if (arr.isEmpty) {
      sb.append("[]")
    } else {
      sb += '['
      // The first element is written before the loop so that commas only go between elements. The
      // emptiness check above keeps arr(0) from throwing.
      render(arr(0), sb)
      var i = 1
      while (i < arr.length) {
        sb += ','
        render(arr(i), sb)
        i += 1
      }
      sb += ']'
    }
  }

  private final def renderObject(obj: Map[String, MsgValue], sb: StringBuilder): StringBuilder = {
    if (obj.isEmpty) {
      sb.append("{}")
    } else {
      sb += '{'
      // Key order in the output follows the Map's iteration order.
      val entries = obj.toIterator
      // The isEmpty check above guarantees this first next() has an entry.
      val (k0, v0) = entries.next()
      escape(k0, sb)
      sb += ':'
      render(v0, sb)
      while (entries.hasNext) {
        sb += ','
        val (k, v) = entries.next()
        escape(k, sb)
        sb += ':'
        render(v, sb)
      }
      sb += '}'
    }
  }

  private final def escape(s: String, sb: StringBuilder, unicode: Boolean = false): Unit = {
    sb += '"'
    for (c <- s) c match {
      case '\\' => sb.append("\\\\")
      case '\b' => sb.append("\\b")
      case '\f' => sb.append("\\f")
      case '\n' => sb.append("\\n")
      case '\r' => sb.append("\\r")
      case '\t' => sb.append("\\t")
      case '"' => sb.append("\\\"")
      case c if (c < ' ' || (c > '~' && unicode)) => sb.append("\\u%04x" format c.toInt)
      case c => sb.append(c)
    }
    sb += '"'
  }
}

package de.mirator.csti.messaging.format

/**
 * Represents a value transmitted in a message.
 */
trait MsgValue extends Any {

  /**
   * The base value.
   */
  def value: Any
}

final case class MsgNumber(val value: Double) extends AnyVal with MsgValue

final case class MsgLong(val value: Long) extends AnyVal with MsgValue

case object MsgFalse extends MsgValue {
  def value = false
}

case object MsgTrue extends MsgValue {
  def value = true
}

/**
 * value is null here, so code reading value must handle null.
 */
case object MsgNull extends MsgValue {
  def value = null
}

/**
 * apply throws NoSuchElementException when the key is absent, while / returns None. + replaces the
 * value of an existing key rather than adding a second entry.
 */
final case class MsgObject(val value: Map[String, MsgValue]) extends AnyVal with MsgValue {
  /**
   * Utility method to access a MsgObject's properties.
   *
   * Example:
   * {{{
   * val o = MsgObject(Map("foo" -> MsgNumber(123)))
   * val n = o("foo")
   * }}}
   */
  def apply(s: String): MsgValue = value.find(_._1 == s).get._2

  /**
   * Append a property.
   * Example:
   * {{{
   * val o = MsgObject(Map())
   * o + ("foo" -> MsgNumber(123))
   * }}}
   */
  def +(v: (String, MsgValue)): MsgObject = MsgObject(value + v)

  /**
   * Lookup the optional value under the given key.
   */
  def /(key: String): Option[MsgValue] = value.get(key)
}

/**
 * apply throws IndexOutOfBoundsException for an index outside 0 until value.size.
 */
final case class MsgArray(val value: Seq[MsgValue]) extends AnyVal with MsgValue {
  /**
   * Utility method to access a MsgArray's elements.
   *
   * Example:
   * {{{
   * val a = MsgArray(Seq(MsgNumber(123)))
   * val n = a(0)
   * }}}
   */
  def apply(i: Int): MsgValue = value(i)
}

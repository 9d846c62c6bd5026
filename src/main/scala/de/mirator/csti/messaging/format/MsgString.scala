/*
 * Wraps a String so it can serve as a message value.
 */
package de.mirator.csti.messaging.format


/**
 * As an AnyVal class, it is boxed wherever it is typed as MsgValue.
 */
case class MsgString(value: String) extends AnyVal with MsgValue

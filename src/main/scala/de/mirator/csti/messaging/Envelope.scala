/*
 * Pairs a message of any type with a Header carrying its string metadata.
 */
package de.mirator.csti.messaging

case class Envelope[T](msg: T, header: Header)

/*
 * Wraps the whole Unsubscribe message, so every field of the request comes back unchanged.
 */
package de.mirator.csti.middleware.messages

case class UnsubscribeAck(msg: Unsubscribe)

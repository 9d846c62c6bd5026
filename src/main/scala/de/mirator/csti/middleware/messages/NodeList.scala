/*
 * Message holding node names as plain strings, kept in list order.
 */
package de.mirator.csti.middleware.messages

case class NodeList(nodes: List[String])

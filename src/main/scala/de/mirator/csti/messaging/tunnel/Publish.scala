/*
 * Carries a message string and its sender's id, addressed to a group.
 */
package de.mirator.csti.messaging.tunnel

case class Publish (group: String, senderId: String, msg: String)

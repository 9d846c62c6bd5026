package de.mirator.csti.middleware.messages

/**
 * A group agents subscribe and publish to, known by its name.
 */
case class Group(name: String)

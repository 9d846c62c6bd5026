package de.mirator.csti.middleware.messages

/**
  * Represents the agents's names by their ids
  *
  * @param names per agent id
  */
case class AgentNamesById(names: Map[AgentId, String])

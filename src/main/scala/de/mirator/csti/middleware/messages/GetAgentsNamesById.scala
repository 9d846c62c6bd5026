package de.mirator.csti.middleware.messages

/**
  * Represents the request to get the names of the agents
  * with the given ids.
  */
case class GetAgentsNamesById(ids: Set[AgentId])

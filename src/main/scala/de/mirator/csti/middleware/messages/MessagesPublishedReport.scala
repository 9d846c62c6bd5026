package de.mirator.csti.middleware.messages

/**
  * Represents the history of published messages per Agent / Group.
  *
  * @param count Map which contains the count per AgentId, per Group of the
  *              message published.
  */
case class MessagesPublishedReport(count: Map[(AgentId, String), Long])

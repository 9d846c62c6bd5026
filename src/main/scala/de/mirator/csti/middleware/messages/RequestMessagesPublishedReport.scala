package de.mirator.csti.middleware.messages

/**
  * Represents the request to get the report about the published messages.
  */
case object RequestMessagesPublishedReport

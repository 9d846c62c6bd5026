package de.mirator.csti.middleware.messages

/**
  * Request a list of all nodes in the cluster
  */
case object GetNodeList

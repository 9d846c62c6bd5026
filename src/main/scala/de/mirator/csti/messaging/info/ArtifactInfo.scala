/*
 * Holds the group, artifact and version strings of one artifact, compared by value.
 */
package de.mirator.csti.messaging.info

case class ArtifactInfo(groupId: String, artifactId: String, version: String)

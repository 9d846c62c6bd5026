package de.mirator.csti.messaging.util

/**
 * Outcome of an operation that can fail: a Success with its value or an Error with the reasons,
 * each with the warnings met on the way.
 */
sealed trait Result[+T]

case class Success[+T](value: T, warnings: Seq[String] = Nil) extends Result[T]

case class Error(errors: Seq[String], warnings: Seq[String] = Nil) extends Result[Nothing] {
  /**
   * Joins both errors, this one's reasons first.
   */
  def ++(other: Error): Error = Error(errors ++ other.errors, warnings ++ other.warnings)
}

object Error {
  def apply(error: String): Error = Error(Seq(error))
}

package de.mirator.csti.middleware.util

import scala.collection.mutable

object MapUtil {

  /**
    * Decorator providing adjust method for mutable maps
    *
    * @param m mutable map
    * @tparam K key type
    * @tparam V value type
    */
  final implicit class AdjustableMutableMap[K, V](val m: mutable.Map[K, V]) extends AnyVal {
    /**
      * Updates the value for an existing key in this map
      *
      * @param key key
      * @param f   map function
      */
    def adjust(key: K)(f: V => V): Unit = {
      // A missing key throws NoSuchElementException unless the map has a default; if f throws, the
      // map is unchanged.
      m(key) = f(m(key))
    }
  }

}

/*
 * Defines the game-service provider types, with a lookup from each type's value string to its
 * constant.
 */
package com.galvivo

import java.io.Serializable

object GameV4 {
    val TAG: String = GameV4::class.java.getSimpleName()
    enum class ProviderType(val value: String) : Serializable {
      GOOGLE("google");
      companion object {
        private val map = HashMap<String, ProviderType>()

        init {
          for (type in values()) map[type.value] = type
        }

        /**
         * Returns null for any unknown key; the lookup is case-sensitive, so "google" gives GOOGLE
         * while "Google" gives null.
         */
        fun getProviderType(key: String): ProviderType? {
          return map[key]
        }
      }
    }
}

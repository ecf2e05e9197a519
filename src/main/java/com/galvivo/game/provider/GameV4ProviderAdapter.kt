/*
 * Provides a single registry slot for an external game-services provider, plus the abstract API
 * that such a provider implements for achievements, leaderboards, player identity and connection
 * state. Callers register an implementation with setExtGameProvider and later fetch it with
 * getInstance. Both calls share one companion field, so the most recent registration wins. Only
 * the GOOGLE provider type is stored or returned; every other type falls into empty else branches.
 * Each action comes in two forms: one without a listener, and one that reports a ResultAPI through
 * a listener.
 */
package com.galvivo.game.provider

import com.galvivo.GameV4
import com.galvivo.ResultAPI

abstract class GameV4ProviderAdapter(providerType: GameV4.ProviderType) {
    companion object {
        /**
         * Shared by all callers through the companion object; null until setExtGameProvider stores
         * a provider for GOOGLE.
         */
        private var externalGameGoogleProvider: GameV4ProviderAdapter? = null

        /**
         * Returns the stored provider for GOOGLE, which may still be null if nothing was
         * registered. Any other type yields null.
         */
        fun getInstance(providerType: GameV4.ProviderType): GameV4ProviderAdapter? {
            var ret: GameV4ProviderAdapter? = null
            when (providerType) {
                GameV4.ProviderType.GOOGLE -> {
                    if (externalGameGoogleProvider != null) {
                        ret = externalGameGoogleProvider
                    }
                }
                else -> {
                }
            }
            return ret
        }

        /**
         * Overwrites the GOOGLE slot, so passing null clears it. Calls for other provider types
         * change nothing.
         */
        fun setExtGameProvider(providerType: GameV4.ProviderType, provider: GameV4ProviderAdapter?) {
            when (providerType) {
                GameV4.ProviderType.GOOGLE -> {
                    externalGameGoogleProvider = provider
                }
                else -> {
                }
            }
        }

        /**
         * Maps GOOGLE to "google"; other types take the else branch.
         */
        fun getServiceName(providerType: GameV4.ProviderType): String =
            when (providerType) {
                GameV4.ProviderType.GOOGLE -> {
                    "google"
                } else -> {
                    ""
                }
        }
    }

    interface PlayerIdListener {
        /**
         * Delivers the outcome as a ResultAPI together with the player id and an auth code.
         */
        fun onPlayerIdResult(resultAPI: ResultAPI, playerId: String, authCode: String)
    }

    abstract fun getPlayerId(listener: PlayerIdListener)
    interface AchievementsListener {
        fun onAchievementsResult(resultAPI: ResultAPI)
    }

    abstract fun showAchievements(listener: AchievementsListener)

    interface LeaderboardsListener {
        fun onLeaderboardsResult(resultAPI: ResultAPI)
    }

    abstract fun showLeaderboards(listener: LeaderboardsListener)
    /**
     * Submits without reporting a result; the overload below takes a listener to receive the
     * outcome.
     */
    abstract fun leaderboardsSubmitScore(leaderboardId: String, score: Long)
    abstract fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: LeaderboardsListener)
    abstract fun achievementsUnlock(achievementId: String)
    abstract fun achievementsUnlock(achievementId: String, listener: AchievementsListener)
    abstract fun achievementsReveal(achievementId: String)
    abstract fun achievementsReveal(achievementId: String, listener: AchievementsListener)
    /**
     * Adds value steps to an incremental achievement, identified separately from plain achievement
     * ids.
     */
    abstract fun achievementsIncrement(incrementalAchievementId: String, value: Int)
    abstract fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AchievementsListener)
    abstract fun isConnected(): Boolean
}

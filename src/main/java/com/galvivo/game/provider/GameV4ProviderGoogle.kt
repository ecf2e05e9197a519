/*
 * Implements the game-provider API for Google by forwarding every call to AuthV4ProviderGoogle.
 * Each listener-taking method wraps the caller's adapter-level listener in an anonymous
 * ProviderGoogle listener, which hands the ResultAPI (and, for player id, the id and auth code)
 * back unchanged. Methods without a listener pass their arguments straight through. No state is
 * kept here: isConnected is read from AuthV4ProviderGoogle on each call. As a Kotlin object it is
 * a single instance. GameV4ProviderAdapter.getInstance returns it only after it has been passed to
 * setExtGameProvider with GOOGLE.
 */
package com.galvivo.game.provider

import com.galvivo.GameV4
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderGoogle

object GameV4ProviderGoogle :
    GameV4ProviderAdapter(GameV4.ProviderType.GOOGLE) {
    override fun achievementsReveal(achievementId: String) {
        AuthV4ProviderGoogle.achievementsReveal(achievementId)
    }

    override fun achievementsReveal(achievementId: String, listener: AchievementsListener) {
        // Bridges listener types: AuthV4ProviderGoogle expects a
        // ProviderGoogle.GoogleAchievementsListener, so this wrapper relays the result to the
        // caller's AchievementsListener.
        AuthV4ProviderGoogle.achievementsReveal(achievementId, object :
            ProviderGoogle.GoogleAchievementsListener {
            override fun onAchievementsResult(resultAPI: ResultAPI) {
                listener.onAchievementsResult(resultAPI)
            }
        })
    }

    override fun achievementsUnlock(achievementId: String) {
        AuthV4ProviderGoogle.achievementsUnlock(achievementId)
    }

    override fun achievementsUnlock(achievementId: String, listener: AchievementsListener) {
        AuthV4ProviderGoogle.achievementsUnlock(achievementId, object :
            ProviderGoogle.GoogleAchievementsListener {
            override fun onAchievementsResult(resultAPI: ResultAPI) {
                listener.onAchievementsResult(resultAPI)
            }
        })
    }

    override fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
        AuthV4ProviderGoogle.achievementsIncrement(incrementalAchievementId, value)
    }

    override fun achievementsIncrement(
        incrementalAchievementId: String,
        value: Int,
        listener: AchievementsListener
    ) {
        // Same relay as the other achievement calls. The value goes through unchanged, and no
        // range check is done here.
        AuthV4ProviderGoogle.achievementsIncrement(incrementalAchievementId, value, object :
                    ProviderGoogle.GoogleAchievementsListener {
                    override fun onAchievementsResult(resultAPI: ResultAPI) {
                        listener.onAchievementsResult(resultAPI)
                    }
                })
    }

    override fun showAchievements(listener: AchievementsListener) {
        AuthV4ProviderGoogle.showAchievements(object : ProviderGoogle.GoogleAchievementsListener {
            override fun onAchievementsResult(resultAPI: ResultAPI) {
                listener.onAchievementsResult(resultAPI)
            }
        })
    }

    override fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
        AuthV4ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score)
    }

    override fun leaderboardsSubmitScore(
        leaderboardId: String,
        score: Long,
        listener: LeaderboardsListener
    ) {
        // Leaderboard calls use ProviderGoogle.GoogleLeaderboardsListener rather than the
        // achievements listener, so they need their own wrapper type.
        AuthV4ProviderGoogle.leaderboardsSubmitScore(
            leaderboardId,
            score,
            object : ProviderGoogle.GoogleLeaderboardsListener {
                override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                    listener.onLeaderboardsResult(resultAPI)
                }
            })
    }

    override fun showLeaderboards(listener: LeaderboardsListener) {
        // The result of showing the leaderboard UI comes back through the wrapper, not as a return
        // value.
        AuthV4ProviderGoogle.showLeaderboards(object :
            ProviderGoogle.GoogleLeaderboardsListener {
            override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                listener.onLeaderboardsResult(resultAPI)
            }
        })
    }

    override fun getPlayerId(listener: PlayerIdListener) {
        AuthV4ProviderGoogle.getGooglePlayerId(object : ProviderGoogle.GooglePlayerIdListener {
            // The callback's googlePlayerId becomes the playerId argument of the caller's
            // PlayerIdListener. The auth code is passed along as received.
            override fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String) {
                listener.onPlayerIdResult(resultAPI, googlePlayerId, authCode)
            }
        })
    }

    /**
     * Evaluated on every call, so it reflects the current state of AuthV4ProviderGoogle rather
     * than a cached value.
     */
    override fun isConnected(): Boolean = AuthV4ProviderGoogle.isConnected
}

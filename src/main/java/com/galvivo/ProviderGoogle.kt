/*
 * Exposes Google game services actions (achievements, leaderboards, connection state and player
 * id) through one static entry point that forwards each call to the adapter registered for the
 * Google provider type. Every method logs its arguments, forwards through a null-safe call on
 * provider, then logs a return. The listener overloads wrap the caller's listener in the matching
 * adapter listener, which passes the result straight back. No state is kept here: provider is
 * fetched anew on each access.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.game.provider.GameV4ProviderAdapter

object ProviderGoogle {
	val TAG = ProviderGoogle::class.java.simpleName

	/**
	 * Looked up on each call, since GoogleInitProvider registers it only once setup finishes; while
	 * it is null, every call below is skipped silently and no listener is ever invoked.
	 */
	val provider: GameV4ProviderAdapter?
		get() = GameV4ProviderAdapter.getInstance(GameV4.ProviderType.GOOGLE)

	/**
	 * Each caller-facing listener here has the same shape as the adapter listener it is wrapped
	 * into below, so a ResultAPI reaches the caller exactly as the adapter produced it.
	 */
	interface GoogleLeaderboardsListener {
		fun onLeaderboardsResult(resultAPI: ResultAPI)
	}
	interface GoogleAchievementsListener {
		fun onAchievementsResult(resultAPI: ResultAPI)
	}
	interface GooglePlayerIdListener {
		fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String)
	}

	fun achievementsReveal(achievementId: String) {
		LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
		// This overload takes no listener, so the caller never learns the outcome. The return log
		// only marks that the forwarding call came back.
		provider?.achievementsReveal(achievementId)
		LoggerImpl.apiReturnLog(TAG, "")
	}

	fun achievementsReveal(achievementId: String, listener: GoogleAchievementsListener) {
		LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
		// The anonymous adapter listener only relays the result. When the caller's listener runs
		// depends on the adapter, not on this method, so it may run after apiReturnLog.
		provider?.achievementsReveal(achievementId, object : GameV4ProviderAdapter.AchievementsListener {
			override fun onAchievementsResult(resultAPI: ResultAPI) {
				listener.onAchievementsResult(resultAPI)
			}
		})
		LoggerImpl.apiReturnLog(TAG, "")
	}

	fun achievementsUnlock(achievementId: String) {
		LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
		provider?.achievementsUnlock(achievementId)
		LoggerImpl.apiReturnLog(TAG, "")
	}

	fun achievementsUnlock(achievementId: String, listener: GoogleAchievementsListener) {
		LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
		provider?.achievementsUnlock(achievementId, object : GameV4ProviderAdapter.AchievementsListener {
			override fun onAchievementsResult(resultAPI: ResultAPI) {
				listener.onAchievementsResult(resultAPI)
			}
		})
		LoggerImpl.apiReturnLog(TAG, "")
	}

	fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
		LoggerImpl.apiCalledLog(TAG, "incrementalAchievementId = $incrementalAchievementId, value = $value")
		// The value is forwarded unchecked, so zero or negative increments reach the adapter as
		// given.
		provider?.achievementsIncrement(incrementalAchievementId, value)
		LoggerImpl.apiReturnLog(TAG, "")
	}

	fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: GoogleAchievementsListener) {
		LoggerImpl.apiCalledLog(TAG, "incrementalAchievementId = $incrementalAchievementId, value = $value")
		provider?.achievementsIncrement(incrementalAchievementId, value, object : GameV4ProviderAdapter.AchievementsListener {
			override fun onAchievementsResult(resultAPI: ResultAPI) {
				listener.onAchievementsResult(resultAPI)
			}
		})
		LoggerImpl.apiReturnLog(TAG, "")
	}

	fun showAchievements(listener: GoogleAchievementsListener) {
		LoggerImpl.apiCalledLog(TAG, "listener = $listener")
		// The caller's listener is captured by the wrapper. Nothing here keeps or clears it
		// afterwards.
		provider?.showAchievements(object : GameV4ProviderAdapter.AchievementsListener {
			override fun onAchievementsResult(resultAPI: ResultAPI) {
				listener.onAchievementsResult(resultAPI)
			}
		})
		LoggerImpl.apiReturnLog(TAG, "")
	}

	fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
		LoggerImpl.apiCalledLog(TAG, "leaderboardId = $leaderboardId, score = $score")
		// The score is a Long and is passed unchanged. For example, 1500L for a leaderboard
		// reaches the adapter as 1500L.
		provider?.leaderboardsSubmitScore(leaderboardId, score)
		LoggerImpl.apiReturnLog(TAG, "")
	}

	fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: GoogleLeaderboardsListener) {
		LoggerImpl.apiCalledLog(TAG, "leaderboardId = $leaderboardId, score = $score")
		provider?.leaderboardsSubmitScore(leaderboardId, score, object : GameV4ProviderAdapter.LeaderboardsListener {
			override fun onLeaderboardsResult(resultAPI: ResultAPI) {
				listener.onLeaderboardsResult(resultAPI)
			}
		})
		LoggerImpl.apiReturnLog(TAG, "")
	}

	fun showLeaderboards(listener: GoogleLeaderboardsListener) {
		LoggerImpl.apiCalledLog(TAG, "listener = $listener")
		provider?.showLeaderboards(object : GameV4ProviderAdapter.LeaderboardsListener {
			override fun onLeaderboardsResult(resultAPI: ResultAPI) {
				listener.onLeaderboardsResult(resultAPI)
			}
		})
		LoggerImpl.apiReturnLog(TAG, "")
	}

	fun isConnected(): Boolean {
		LoggerImpl.apiCalledLog(TAG, "")
		// The safe call yields null when no provider is registered. The Elvis operator turns that
		// into false, so isConnected() returns false rather than throwing before setup.
		val isConnected = provider?.isConnected() ?: false
		LoggerImpl.apiReturnLog(TAG, "isConnected : $isConnected")
		return isConnected
	}

	fun getGooglePlayerId(listener: GooglePlayerIdListener) {
		LoggerImpl.apiCalledLog(TAG, "listener = $listener")
		provider?.getPlayerId(object : GameV4ProviderAdapter.PlayerIdListener {
			// The adapter's playerId is handed to the caller as googlePlayerId, with authCode
			// passed through unchanged.
			override fun onPlayerIdResult(resultAPI: ResultAPI, playerId: String, authCode: String) {
				listener.onPlayerIdResult(resultAPI, playerId, authCode)
			}
		})
		LoggerImpl.apiReturnLog(TAG, "")
	}
}

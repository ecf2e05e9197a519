package com.prilerex.hiveprotocol

/*
 * Base addresses of the servers whose <Server>HexUrl settings are not in the tree, in the shape of
 * PushHexUrl: one hex-encoded address per zone, read by UrlManager.Server.getServer() through
 * reflection. They start empty (every URL of that server is then a bare path); the host app or a
 * test sets the zone it uses.
 */

object LoginCenterHexUrl {
    /**
     * real, sandbox, test and dev are read by name through reflection; renaming one breaks the
     * lookup for that zone.
     */
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object MembershipHexUrl {
    /**
     * Same four zones as LoginCenterHexUrl; only the zone in use needs a value, and the rest may
     * stay empty.
     */
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object MercuryHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object OfferwallHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object PromotionV2HexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object AdultConfirmHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object AnalyticsHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object CommunityWebHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object CustomerCenterHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object DataStoreHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

/**
 * IapV1 and IapV2 are separate servers; setting one does not fill the other.
 */
object IapV1HexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object IapV2HexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object LebiApiV2HexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object LebiWebHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

/**
 * The object name is looked up as well, so it must stay in the <Server>HexUrl form.
 */
object ChinaMarketCallbackUrlHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object LebiApiV1HexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object AuthV4HexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object IapV4HexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object IapV4VerifyHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object ActiveUserHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object ActiveCcuHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object StandByCcuHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object ProfileApiHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object ProfileWebHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object SocialWebHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object SocialApiHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object SocialOtherApiHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object SocialFriendApiHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object SocialFriendWebHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object ChatbotHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object TermsHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object WithHiveHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object AuthCPHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

object UserEngagementHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

/**
 * Values are hex-encoded addresses like PushHexUrl's, not plain URLs.
 */
object TimeZoneHexUrl {
    var real = ""
    var sandbox = ""
    var test = ""
    var dev = ""
}

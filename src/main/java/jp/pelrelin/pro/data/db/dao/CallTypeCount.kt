package jp.pelrelin.pro.data.db.dao

/**
 * Result row of getCallTypeCounts: one call type with its number of recordings.
 */
data class CallTypeCount(val callType: String, val count: Int)

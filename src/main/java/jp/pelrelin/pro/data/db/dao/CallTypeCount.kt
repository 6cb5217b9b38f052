/*
 * Row shape for the grouped call_type counts that RecordingDao.getCallTypeCounts returns.
 */
package jp.pelrelin.pro.data.db.dao

import androidx.room.ColumnInfo

data class CallTypeCount(@ColumnInfo(name = "call_type") val callType: String, val count: Int)

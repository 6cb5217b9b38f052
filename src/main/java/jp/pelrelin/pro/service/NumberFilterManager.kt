/*
 * Decides whether a phone number's call should be recorded by looking up its filter type through
 * the DAO, and reads, adds and removes entries of the include and exclude lists. The same
 * normalization runs on lookup and on add, so "03-1234 5678" and "(03)12345678" both become
 * "0312345678" and match. Filter types are stored as the FilterType name string and compared
 * against the literal strings "EXCLUDE" and "INCLUDE".
 */
package jp.pelrelin.pro.service

import javax.inject.Inject
import javax.inject.Singleton

import jp.pelrelin.pro.data.db.dao.NumberFilterDao
import jp.pelrelin.pro.data.db.entity.NumberFilterEntity
import jp.pelrelin.pro.domain.model.NumberFilter

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * フィルタ番号の登録/照合を管理するクラス。
 * 録音対象の判定ロジックを提供する。
 */
@Singleton
class NumberFilterManager @Inject constructor(
    private val numberFilterDao: NumberFilterDao
) {

    /**
     * 録音判定の結果を表す。
     */
    enum class RecordingDecision {
        /** 録音する */
        RECORD,
        /** 録音しない（除外リストに含まれる） */
        SKIP,
        /** 強制録音する（包括リストに含まれる） */
        FORCE
    }

    /**
     * 電話番号に対する録音判定を行う。
     *
     * 判定ロジック:
     * 1. 番号が空の場合 → RECORD
     * 2. 除外リストに含まれる場合 → SKIP
     * 3. 包括リストに含まれる場合 → FORCE
     * 4. どちらにも含まれない場合 → RECORD
     *
     * @param phoneNumber 電話番号（正規化済みまたは未正規化）
     * @return 録音判定結果
     */
    suspend fun shouldRecord(phoneNumber: String?): RecordingDecision {
        // Null, empty or whitespace-only numbers never reach the DAO and always give RECORD.
        if (phoneNumber.isNullOrBlank()) {
            return RecordingDecision.RECORD
        }

        // This must be the same normalization addFilter stores with, or a stored number would not
        // match the lookup key.
        val normalized = normalizePhoneNumber(phoneNumber)

        // 登録済みフィルタ種別の取得
        val filterType = numberFilterDao.getFilterType(normalized)
        // Any value other than the two strings falls through to RECORD. The strings must equal
        // what addFilter writes through FilterType.name.
        when (filterType) {
            "EXCLUDE" -> return RecordingDecision.SKIP
            "INCLUDE" -> return RecordingDecision.FORCE
        }

        // 除外リストにも包括リストにも含まれない場合は録音する
        return RecordingDecision.RECORD
    }

    /**
     * 除外リストの一覧を Flow で取得する。
     *
     * @return 除外番号リストのFlow
     */
    fun getExcludeList(): Flow<List<NumberFilter>> {
        // Each list the DAO's flow emits is converted entry by entry into domain models.
        return numberFilterDao.getByType("EXCLUDE")
            .map { entities -> entities.map { it.toDomain() } }
    }

    /**
     * 包括リストの一覧を Flow で取得する。
     *
     * @return 包括番号リストのFlow
     */
    fun getIncludeList(): Flow<List<NumberFilter>> {
        return numberFilterDao.getByType("INCLUDE")
            .map { entities -> entities.map { it.toDomain() } }
    }

    /**
     * フィルタ番号を追加する。
     *
     * @param phoneNumber 電話番号
     * @param contactName 連絡先名（任意）
     * @param filterType フィルタ種別（INCLUDE/EXCLUDE）
     */
    suspend fun addFilter(
        phoneNumber: String,
        contactName: String?,
        filterType: NumberFilter.FilterType
    ) {
        // The number is stored normalized, the contact name as given, and no id is passed, so the
        // entity's default id applies.
        val entity = NumberFilterEntity(
            phoneNumber = normalizePhoneNumber(phoneNumber),
            contactName = contactName,
            filterType = filterType.name
        )
        numberFilterDao.insert(entity)
    }

    /**
     * フィルタ番号を削除する。
     *
     * @param filter 削除対象のフィルタ番号
     */
    suspend fun removeFilter(filter: NumberFilter) {
        // The entity is rebuilt from the domain model including its id. The phone number is passed
        // as held by the filter, without normalizing it again.
        val entity = NumberFilterEntity(
            id = filter.id,
            phoneNumber = filter.phoneNumber,
            contactName = filter.contactName,
            filterType = filter.filterType.name
        )
        numberFilterDao.delete(entity)
    }

    /**
     * 電話番号を正規化する。
     * ハイフン、括弧、空白を除去する。
     */
    private fun normalizePhoneNumber(phoneNumber: String): String {
        // Only whitespace, hyphens and parentheses are removed, so "+81 (90) 1234-5678" becomes
        // "+819012345678" and the plus sign is kept.
        return phoneNumber.replace(Regex("[\\s\\-()]"), "")
    }

    /**
     * NumberFilterEntity を NumberFilter ドメインモデルに変換する。
     */
    private fun NumberFilterEntity.toDomain(): NumberFilter {
        // The stored type string is turned back into the enum through FilterType.fromString.
        return NumberFilter(
            id = id,
            phoneNumber = phoneNumber,
            contactName = contactName,
            filterType = NumberFilter.FilterType.fromString(filterType)
        )
    }
}

/*
 * Looks up contact display names for phone numbers through the contacts provider, caching both
 * hits and misses. resolve strips whitespace, hyphens and parentheses, then checks an LRU cache of
 * names, then a bounded set of numbers known to have no match, and only then queries the provider.
 * The result goes into one cache or the other. Both caches hold at most 100 entries and last as
 * long as the singleton, so a number recorded as missing is not queried again until it is evicted.
 */
package jp.pelrelin.pro.service

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import android.util.LruCache
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 連絡先解決サービス
 * 電話番号から連絡先名を取得します
 */
@Singleton
class ContactResolver @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "ContactResolver"
        private const val CACHE_MAX_SIZE = 100
    }

    // 電話番号から連絡先名へのキャッシュ（LRU）
    private val cache = LruCache<String, String>(CACHE_MAX_SIZE)
    
    // 見つからなかった番号を記録し、再ルックアップを防ぐ
    private val notFoundCache = java.util.LinkedHashSet<String>()

    /**
     * 電話番号から連絡先名を解決
     * @param phoneNumber 電話番号
     * @return 連絡先名。見つからない場合（または権限がない場合）は null
     */
    fun resolve(phoneNumber: String): String? {
        // Blank input returns null without touching either cache.
        if (phoneNumber.isBlank()) {
            return null
        }

        // 番号を正規化（スペース、ハイフンなどを削除）
        val normalizedNumber = normalizePhoneNumber(phoneNumber)

        // キャッシュから取得
        cache.get(normalizedNumber)?.let { return it }

        // 見つからなかった番号かを確認
        if (isNotFoundCached(normalizedNumber)) {
            return null
        }

        // 連絡先から検索
        val contactName = lookupContactName(normalizedNumber)
        
        // キャッシュに保存
        if (contactName != null) {
            cache.put(normalizedNumber, contactName)
        } else {
            cacheNotFound(normalizedNumber)
        }

        return contactName
    }

    @Synchronized
    private fun cacheNotFound(normalizedNumber: String) {
        // キャッシュサイズ制限
        if (notFoundCache.size >= CACHE_MAX_SIZE) {
            // The first element is the earliest inserted, so at 100 entries the oldest miss is
            // dropped before the new one is added.
            val iterator = notFoundCache.iterator()
            if (iterator.hasNext()) {
                iterator.next()
                iterator.remove()
            }
        }
        notFoundCache.add(normalizedNumber)
    }

    @Synchronized
    private fun isNotFoundCached(normalizedNumber: String): Boolean {
        return normalizedNumber in notFoundCache
    }

    /**
     * 連絡先から名前を検索
     */
    private fun lookupContactName(phoneNumber: String): String? {
        return try {
            // The normalized number is URI-encoded and appended to the phone lookup filter URI,
            // which the provider matches against stored numbers.
            val uri: Uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber)
            )
            
            val projection = arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME)
            
            // Only the first row's name is used; a null cursor makes the whole result null.
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)
                    // getColumnIndex returns -1 when the column is absent, which yields null here.
                    if (nameIndex >= 0) {
                        val name = cursor.getString(nameIndex)
                        Log.d(TAG, "連絡先を解決: $phoneNumber -> $name")
                        name
                    } else {
                        null
                    }
                } else {
                    Log.d(TAG, "連絡先が見つかりません: $phoneNumber")
                    null
                }
            }
        } catch (e: SecurityException) {
            // 連絡先権限がない場合は静かに失敗（null を返す）
            Log.w(TAG, "連絡先へのアクセス権限がありません", e)
            null
        } catch (e: Exception) {
            Log.e(TAG, "連絡先の検索に失敗しました: $phoneNumber", e)
            null
        }
    }

    /**
     * 電話番号を正規化
     */
    private fun normalizePhoneNumber(phoneNumber: String): String {
        // e.g. "(03) 1234-5678" becomes "0312345678"; plus signs and dots are kept.
        return phoneNumber.replace(Regex("[\\s\\-()]+"), "")
    }
}

/*
 * Guards the app with a PIN and an idle timeout, storing its state in private SharedPreferences.
 * setPin stores a hash of the PIN and turns the lock on. verifyPin compares hashes and records an
 * unlock when they match. isLocked then reports locked once more than the timeout has passed since
 * the last recorded unlock. The biometric flag is stored here but is not checked by isLocked.
 */
package jp.pelrelin.pro.service

import android.content.Context
import android.content.SharedPreferences
import androidx.biometric.BiometricManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AppLockManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** ロック機能が有効か */
    val isLockEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOCK_ENABLED, false)

    /** 生体認証が有効か */
    val isBiometricEnabled: Boolean
        get() = prefs.getBoolean(KEY_BIOMETRIC_ENABLED, false)

    /** 前回のロック解除時刻 */
    private var lastUnlockTime: Long = prefs.getLong(KEY_LAST_UNLOCK_TIME, 0L)

    /**
     * アプリが現在ロック中か判定
     * ロック機能が有効かつ前回のロック解除から5分以上経過した場合にロック
     */
    val isLocked: Boolean
        get() {
            if (!isLockEnabled) return false
            // lastUnlockTime starts at 0 when nothing has been stored, so an enabled lock reads as
            // locked until the first unlock. For example, after an unlock at time t, the app is
            // still unlocked at t+300000 ms and locked from t+300001 ms.
            val elapsed = System.currentTimeMillis() - lastUnlockTime
            return elapsed > LOCK_TIMEOUT_MS
        }

    /** PIN設定 */
    fun setPin(pin: String) {
        val hash = hashPin(pin)
        // Turning the lock on does not record an unlock. If the last unlock is older than the
        // timeout, isLocked becomes true as soon as the PIN is set.
        prefs.edit()
            .putString(KEY_PIN_HASH, hash)
            .putBoolean(KEY_LOCK_ENABLED, true)
            .apply()
    }

    /** PIN検証 */
    fun verifyPin(pin: String): Boolean {
        // Returns false when no PIN has been set, without comparing anything.
        val storedHash = prefs.getString(KEY_PIN_HASH, null) ?: return false
        val inputHash = hashPin(pin)
        val valid = storedHash == inputHash
        if (valid) {
            recordUnlock()
        }
        return valid
    }

    /** 生体認証の有効化/無効化 */
    fun setBiometricEnabled(enabled: Boolean) {
        prefs.edit()
            .putBoolean(KEY_BIOMETRIC_ENABLED, enabled)
            .apply()
    }

    /** 生体認証が利用可能か */
    fun isBiometricAvailable(): Boolean {
        val biometricManager = BiometricManager.from(context)
        // Only BIOMETRIC_STRONG counts. A device that offers only weaker biometrics reports false.
        return biometricManager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS
    }

    /** ロック無効化 */
    fun disableLock() {
        // Clears the PIN and the biometric flag together, but leaves the last unlock time stored.
        prefs.edit()
            .putBoolean(KEY_LOCK_ENABLED, false)
            .remove(KEY_PIN_HASH)
            .putBoolean(KEY_BIOMETRIC_ENABLED, false)
            .apply()
    }

    /** ロック解除記録 */
    fun recordUnlock() {
        // The in-memory field is updated first, so isLocked sees the new time at once, while apply
        // writes to disk in the background.
        lastUnlockTime = System.currentTimeMillis()
        prefs.edit()
            .putLong(KEY_LAST_UNLOCK_TIME, lastUnlockTime)
            .apply()
    }

    /** PINのSHA-256ハッシュ化 */
    private fun hashPin(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(pin.toByteArray(Charsets.UTF_8))
        // The 32 digest bytes become 64 lowercase hex characters. Stored hashes are compared as
        // strings, so this format must not change or saved PINs stop matching.
        return hash.joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val PREFS_NAME = "app_lock_prefs"
        private const val KEY_LOCK_ENABLED = "lock_enabled"
        private const val KEY_PIN_HASH = "pin_hash"
        private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
        private const val KEY_LAST_UNLOCK_TIME = "last_unlock_time"
        /**
         * 5 × 60 × 1000 = 300000 ms.
         */
        private const val LOCK_TIMEOUT_MS = 5 * 60 * 1000L // 5分
    }
}

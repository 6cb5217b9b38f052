/*
 * Declares one suspending update check that returns AppUpdateInfo, or null.
 */
package jp.pelrelin.pro.domain.repository

import jp.pelrelin.pro.domain.model.AppUpdateInfo

interface AppUpdateRepository {
    suspend fun checkForUpdate(): AppUpdateInfo?
}

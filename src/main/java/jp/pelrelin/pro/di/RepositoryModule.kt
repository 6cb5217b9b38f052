/*
 * Binds each domain repository interface to its data-layer implementation, so injecting the
 * interface yields the matching Impl class. The @Binds methods are abstract and have no body. Hilt
 * builds each Impl itself, so every Impl must be constructible by Hilt. @Singleton gives one
 * shared repository instance per application component.
 */
package jp.pelrelin.pro.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import jp.pelrelin.pro.data.repository.AppUpdateRepositoryImpl
import jp.pelrelin.pro.data.repository.RecordingRepositoryImpl
import jp.pelrelin.pro.data.repository.SettingsRepositoryImpl
import jp.pelrelin.pro.data.repository.TagRepositoryImpl
import jp.pelrelin.pro.domain.repository.AppUpdateRepository
import jp.pelrelin.pro.domain.repository.RecordingRepository
import jp.pelrelin.pro.domain.repository.SettingsRepository
import jp.pelrelin.pro.domain.repository.TagRepository

@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {

    @Binds
    @Singleton
    abstract fun bindRecordingRepository(impl: RecordingRepositoryImpl): RecordingRepository

    @Binds
    @Singleton
    abstract fun bindTagRepository(impl: TagRepositoryImpl): TagRepository

    @Binds
    @Singleton
    abstract fun bindSettingsRepository(impl: SettingsRepositoryImpl): SettingsRepository

    @Binds
    @Singleton
    abstract fun bindAppUpdateRepository(impl: AppUpdateRepositoryImpl): AppUpdateRepository
}

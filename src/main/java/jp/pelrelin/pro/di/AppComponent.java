/*
 * Builds every application-wide object once and hands it out. The constructor wires providers in
 * dependency order, from the context through the database and its DAOs to the repositories, the
 * managers, the worker factory and the view-model key set. The application creates one instance in
 * its onCreate and calls injectCallRecorderApp. The recording service gets its fields through
 * injectCallRecordingService, and activities read the public providers and viewModelFactory
 * directly. ViewModelFactory checks a requested class against viewModelKeys, then builds a
 * provider map bound to that request's SavedStateHandle and takes the matching entry.
 */
package jp.pelrelin.pro.di;

import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.WorkerAssistedFactory;
import androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.SavedStateHandleSupport;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

import jp.pelrelin.pro.CallRecorderApp;
import jp.pelrelin.pro.data.db.AppDatabase;
import jp.pelrelin.pro.data.db.dao.BookmarkDao;
import jp.pelrelin.pro.data.db.dao.DictionaryDao;
import jp.pelrelin.pro.data.db.dao.FolderDao;
import jp.pelrelin.pro.data.db.dao.NumberFilterDao;
import jp.pelrelin.pro.data.db.dao.RecordingDao;
import jp.pelrelin.pro.data.db.dao.TagDao;
import jp.pelrelin.pro.data.db.dao.TranscriptionDao;
import jp.pelrelin.pro.data.preferences.AppPreferences;
import jp.pelrelin.pro.data.repository.AppUpdateRepositoryImpl_Factory;
import jp.pelrelin.pro.data.repository.RecordingRepositoryImpl_Factory;
import jp.pelrelin.pro.data.repository.SettingsRepositoryImpl;
import jp.pelrelin.pro.data.repository.TagRepositoryImpl;
import jp.pelrelin.pro.domain.repository.AppUpdateRepository;
import jp.pelrelin.pro.domain.repository.RecordingRepository;
import jp.pelrelin.pro.domain.repository.SettingsRepository;
import jp.pelrelin.pro.domain.repository.TagRepository;
import jp.pelrelin.pro.service.ApkDownloadManager;
import jp.pelrelin.pro.service.ApkDownloadManager_Factory;
import jp.pelrelin.pro.service.AppLockManager;
import jp.pelrelin.pro.service.AppLockManager_Factory;
import jp.pelrelin.pro.service.AudioCompressor;
import jp.pelrelin.pro.service.AudioCompressor_Factory;
import jp.pelrelin.pro.service.AudioRecorder;
import jp.pelrelin.pro.service.AudioTestManager;
import jp.pelrelin.pro.service.AudioTestManager_Factory;
import jp.pelrelin.pro.service.CallRecordingService;
import jp.pelrelin.pro.service.CallRecordingService_GeneratedInjector;
import jp.pelrelin.pro.service.CallRecordingService_MembersInjector;
import jp.pelrelin.pro.service.CloudBackupManager;
import jp.pelrelin.pro.service.CloudBackupManager_Factory;
import jp.pelrelin.pro.service.ContactResolver;
import jp.pelrelin.pro.service.ContactResolver_Factory;
import jp.pelrelin.pro.service.DuplicateDetector;
import jp.pelrelin.pro.service.DuplicateDetector_Factory;
import jp.pelrelin.pro.service.ExportManager;
import jp.pelrelin.pro.service.ExportManager_Factory;
import jp.pelrelin.pro.service.NotificationHelper;
import jp.pelrelin.pro.service.NumberFilterManager;
import jp.pelrelin.pro.service.NumberFilterManager_Factory;
import jp.pelrelin.pro.service.PhoneCallDetector;
import jp.pelrelin.pro.service.PhoneCallDetector_Factory;
import jp.pelrelin.pro.service.StorageManager;
import jp.pelrelin.pro.ui.calendar.CalendarViewModel_Factory;
import jp.pelrelin.pro.ui.calendar.CalendarViewModel_HiltModules;
import jp.pelrelin.pro.ui.calendar.CalendarViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.calendar.CalendarViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.ui.contacts.ContactListViewModel_Factory;
import jp.pelrelin.pro.ui.contacts.ContactListViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.contacts.ContactListViewModel_HiltModules_KeyModule_ProvideFactory;
import jp.pelrelin.pro.ui.contacts.ContactListViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.ui.detail.RecordingDetailViewModel_Factory;
import jp.pelrelin.pro.ui.detail.RecordingDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.detail.RecordingDetailViewModel_HiltModules_KeyModule_ProvideFactory;
import jp.pelrelin.pro.ui.detail.RecordingDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.ui.dictionary.DictionaryViewModel_Factory;
import jp.pelrelin.pro.ui.dictionary.DictionaryViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.dictionary.DictionaryViewModel_HiltModules_KeyModule_ProvideFactory;
import jp.pelrelin.pro.ui.dictionary.DictionaryViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.ui.editor.TranscriptionEditorViewModel_Factory;
import jp.pelrelin.pro.ui.editor.TranscriptionEditorViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.editor.TranscriptionEditorViewModel_HiltModules_KeyModule_ProvideFactory;
import jp.pelrelin.pro.ui.editor.TranscriptionEditorViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.ui.folder.FolderViewModel_Factory;
import jp.pelrelin.pro.ui.folder.FolderViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.folder.FolderViewModel_HiltModules_KeyModule_ProvideFactory;
import jp.pelrelin.pro.ui.folder.FolderViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.ui.numberfilter.NumberFilterViewModel_Factory;
import jp.pelrelin.pro.ui.numberfilter.NumberFilterViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.numberfilter.NumberFilterViewModel_HiltModules_KeyModule_ProvideFactory;
import jp.pelrelin.pro.ui.numberfilter.NumberFilterViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.ui.recordings.RecordingListViewModel_Factory;
import jp.pelrelin.pro.ui.recordings.RecordingListViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.recordings.RecordingListViewModel_HiltModules_KeyModule_ProvideFactory;
import jp.pelrelin.pro.ui.recordings.RecordingListViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.ui.settings.SettingsViewModel_Factory;
import jp.pelrelin.pro.ui.settings.SettingsViewModel_HiltModules;
import jp.pelrelin.pro.ui.settings.SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.settings.SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.ui.setup.SetupWizardViewModel_Factory;
import jp.pelrelin.pro.ui.setup.SetupWizardViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.setup.SetupWizardViewModel_HiltModules_KeyModule_ProvideFactory;
import jp.pelrelin.pro.ui.setup.SetupWizardViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.ui.statistics.StatisticsViewModel_Factory;
import jp.pelrelin.pro.ui.statistics.StatisticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.statistics.StatisticsViewModel_HiltModules_KeyModule_ProvideFactory;
import jp.pelrelin.pro.ui.statistics.StatisticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.ui.tags.TagManagementViewModel;
import jp.pelrelin.pro.ui.tags.TagManagementViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.tags.TagManagementViewModel_HiltModules_KeyModule_ProvideFactory;
import jp.pelrelin.pro.ui.tags.TagManagementViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.ui.theme.DarkModeManager;
import jp.pelrelin.pro.ui.theme.DarkModeManager_Factory;
import jp.pelrelin.pro.ui.update.AppUpdateViewModel_Factory;
import jp.pelrelin.pro.ui.update.AppUpdateViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.update.AppUpdateViewModel_HiltModules_KeyModule_ProvideFactory;
import jp.pelrelin.pro.ui.update.AppUpdateViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.ui.voicerecorder.VoiceRecorderViewModel_Factory;
import jp.pelrelin.pro.ui.voicerecorder.VoiceRecorderViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import jp.pelrelin.pro.ui.voicerecorder.VoiceRecorderViewModel_HiltModules_KeyModule_ProvideFactory;
import jp.pelrelin.pro.ui.voicerecorder.VoiceRecorderViewModel_HiltModules_KeyModule_Provide_LazyMapKey;
import jp.pelrelin.pro.whisper.LanguageManager;
import jp.pelrelin.pro.whisper.LanguageManager_Factory;
import jp.pelrelin.pro.whisper.RealTimeTranscriber;
import jp.pelrelin.pro.whisper.RealTimeTranscriber_Factory;
import jp.pelrelin.pro.whisper.SpeakerDiarizer;
import jp.pelrelin.pro.whisper.SpeakerDiarizer_Factory;
import jp.pelrelin.pro.whisper.SummaryGenerator;
import jp.pelrelin.pro.whisper.TranscriptionWorker;
import jp.pelrelin.pro.whisper.TranscriptionWorker_AssistedFactory_Impl;
import jp.pelrelin.pro.whisper.TranscriptionWorker_Factory;
import jp.pelrelin.pro.whisper.WhisperModelManager;
import jp.pelrelin.pro.whisper.WhisperModelManager_Factory;

/**
 * The app's singleton component, written by hand in the shape Hilt would generate (no Dagger/Hilt
 * processor runs): one DoubleCheck provider per @Singleton binding, built from the checked-in
 * factories and AppModule, the repositories bound to their interfaces as RepositoryModule declares,
 * the worker factory, and the view-model factory that mirrors Hilt's key set and provider map.
 */
public final class AppComponent implements CallRecordingService_GeneratedInjector {
  /**
   * Hands back the application context given to the constructor. InstanceFactory just holds that
   * one object, so it needs no DoubleCheck wrapper, and it is the root that every context-taking
   * binding reads from.
   */
  public final Provider<Context> contextProvider;
  /**
   * The database is opened on the first get, not in the constructor. All seven DAO providers below
   * call get on this one provider, so every DAO comes from the same database instance.
   */
  public final Provider<AppDatabase> appDatabaseProvider;
  public final Provider<RecordingDao> recordingDaoProvider;
  public final Provider<TranscriptionDao> transcriptionDaoProvider;
  public final Provider<TagDao> tagDaoProvider;
  public final Provider<BookmarkDao> bookmarkDaoProvider;
  public final Provider<FolderDao> folderDaoProvider;
  public final Provider<NumberFilterDao> numberFilterDaoProvider;
  public final Provider<DictionaryDao> dictionaryDaoProvider;
  /**
   * Built from the context on first use and shared; PhoneCallDetector is its only consumer in this
   * component.
   */
  public final Provider<TelephonyManager> telephonyManagerProvider;
  /**
   * The settings repository, the audio recorder, three view models and MainActivity all receive
   * this one preferences object.
   */
  public final Provider<AppPreferences> appPreferencesProvider;
  /**
   * Among the bindings here, only RecordingDetailViewModel receives it.
   */
  public final Provider<WorkManager> workManagerProvider;

  /**
   * These are typed by interface; the singleton helper binds each implementation to its interface
   * when it is assigned in the constructor.
   */
  public final Provider<RecordingRepository> recordingRepositoryProvider;
  public final Provider<TagRepository> tagRepositoryProvider;
  public final Provider<SettingsRepository> settingsRepositoryProvider;
  public final Provider<AppUpdateRepository> appUpdateRepositoryProvider;

  public final Provider<ApkDownloadManager> apkDownloadManagerProvider;
  public final Provider<AppLockManager> appLockManagerProvider;
  public final Provider<AudioCompressor> audioCompressorProvider;
  /**
   * Needs the context, preferences and storage manager; the recording service receives it through
   * injectCallRecordingService.
   */
  public final Provider<AudioRecorder> audioRecorderProvider;
  public final Provider<AudioTestManager> audioTestManagerProvider;
  public final Provider<CloudBackupManager> cloudBackupManagerProvider;
  public final Provider<ContactResolver> contactResolverProvider;
  public final Provider<DuplicateDetector> duplicateDetectorProvider;
  public final Provider<ExportManager> exportManagerProvider;
  public final Provider<NotificationHelper> notificationHelperProvider;
  public final Provider<NumberFilterManager> numberFilterManagerProvider;
  public final Provider<PhoneCallDetector> phoneCallDetectorProvider;
  /**
   * MainActivity also reads this at launch to prune old recordings, so that cleanup and the audio
   * recorder share one instance.
   */
  public final Provider<StorageManager> storageManagerProvider;
  /**
   * Its themeMode drives the theme in MainActivity, and SettingsViewModel receives the same
   * instance.
   */
  public final Provider<DarkModeManager> darkModeManagerProvider;
  public final Provider<LanguageManager> languageManagerProvider;
  public final Provider<RealTimeTranscriber> realTimeTranscriberProvider;
  public final Provider<SpeakerDiarizer> speakerDiarizerProvider;
  public final Provider<SummaryGenerator> summaryGeneratorProvider;
  public final Provider<WhisperModelManager> whisperModelManagerProvider;

  /**
   * Built once in the constructor from the worker map, then set on the application by
   * injectCallRecorderApp.
   */
  public final HiltWorkerFactory workerFactory;
  /**
   * A field initializer runs before the constructor body. The factory reads viewModelKeys only
   * when create is called, and by then the constructor has filled it.
   */
  public final ViewModelProvider.Factory viewModelFactory = new ViewModelFactory();

  /** The key set of Hilt's view-model map: only these classes may be created. */
  private final Map<String, Boolean> viewModelKeys = new HashMap<>();

  /**
   * Each line may name only providers assigned above it, because Java rejects reading a blank
   * final field before it is definitely assigned, even inside a lambda. Moving a line above its
   * dependencies therefore fails to compile. For example, storageManagerProvider must stay above
   * audioRecorderProvider, whose lambda calls its get.
   */
  public AppComponent(Context applicationContext) {
    contextProvider = InstanceFactory.create(applicationContext);
    // The lambda runs on the first get of appDatabaseProvider and DoubleCheck keeps its result, so
    // the database is built once however many DAOs ask for it.
    appDatabaseProvider = singleton(() -> AppModule.INSTANCE.provideAppDatabase(contextProvider.get()));
    recordingDaoProvider = singleton(() -> AppModule.INSTANCE.provideRecordingDao(appDatabaseProvider.get()));
    transcriptionDaoProvider = singleton(() -> AppModule.INSTANCE.provideTranscriptionDao(appDatabaseProvider.get()));
    tagDaoProvider = singleton(() -> AppModule.INSTANCE.provideTagDao(appDatabaseProvider.get()));
    bookmarkDaoProvider = singleton(() -> AppModule.INSTANCE.provideBookmarkDao(appDatabaseProvider.get()));
    folderDaoProvider = singleton(() -> AppModule.INSTANCE.provideFolderDao(appDatabaseProvider.get()));
    // Here a checked-in factory wraps appDatabaseProvider instead of a lambda. Both styles end in
    // the same singleton wrapper, so this DAO is also made only once.
    numberFilterDaoProvider = singleton(AppModule_ProvideNumberFilterDaoFactory.create(appDatabaseProvider));
    dictionaryDaoProvider = singleton(AppModule_ProvideDictionaryDaoFactory.create(appDatabaseProvider));
    telephonyManagerProvider = singleton(() -> AppModule.INSTANCE.provideTelephonyManager(contextProvider.get()));
    appPreferencesProvider = singleton(() -> AppModule.INSTANCE.provideAppPreferences(contextProvider.get()));
    workManagerProvider = singleton(() -> AppModule.INSTANCE.provideWorkManager(contextProvider.get()));

    // RecordingRepositoryImpl is bound as RecordingRepository from three DAO providers. Because
    // those are singletons, the repository shares its DAO instances with every other consumer of
    // them.
    recordingRepositoryProvider = singleton(RecordingRepositoryImpl_Factory.create(recordingDaoProvider, transcriptionDaoProvider, tagDaoProvider));
    tagRepositoryProvider = singleton(() -> new TagRepositoryImpl(tagDaoProvider.get()));
    settingsRepositoryProvider = singleton(() -> new SettingsRepositoryImpl(appPreferencesProvider.get()));
    // Only the context is needed, because the feed URL is read from the manifest each time an
    // update check runs.
    appUpdateRepositoryProvider = singleton(AppUpdateRepositoryImpl_Factory.create(contextProvider));

    apkDownloadManagerProvider = singleton(ApkDownloadManager_Factory.create(contextProvider));
    appLockManagerProvider = singleton(AppLockManager_Factory.create(contextProvider));
    // Bindings with no dependencies still go through singleton, so each one yields one shared
    // instance.
    audioCompressorProvider = singleton(AudioCompressor_Factory.create());
    // StorageManager takes the recording repository, so pruning old recordings goes through the
    // same repository and DAO objects as the rest of the app.
    storageManagerProvider = singleton(() -> new StorageManager(contextProvider.get(), recordingRepositoryProvider.get()));
    audioRecorderProvider = singleton(() -> new AudioRecorder(contextProvider.get(), appPreferencesProvider.get(), storageManagerProvider.get()));
    audioTestManagerProvider = singleton(AudioTestManager_Factory.create());
    cloudBackupManagerProvider = singleton(CloudBackupManager_Factory.create(contextProvider, recordingRepositoryProvider));
    contactResolverProvider = singleton(ContactResolver_Factory.create(contextProvider));
    duplicateDetectorProvider = singleton(DuplicateDetector_Factory.create(recordingRepositoryProvider));
    exportManagerProvider = singleton(ExportManager_Factory.create(contextProvider, recordingRepositoryProvider));
    notificationHelperProvider = singleton(() -> new NotificationHelper(contextProvider.get()));
    numberFilterManagerProvider = singleton(NumberFilterManager_Factory.create(numberFilterDaoProvider));
    phoneCallDetectorProvider = singleton(PhoneCallDetector_Factory.create(contextProvider, telephonyManagerProvider));
    darkModeManagerProvider = singleton(DarkModeManager_Factory.create(contextProvider));
    languageManagerProvider = singleton(LanguageManager_Factory.create());
    realTimeTranscriberProvider = singleton(RealTimeTranscriber_Factory.create());
    speakerDiarizerProvider = singleton(SpeakerDiarizer_Factory.create());
    // SummaryGenerator is built with no arguments and reaches RecordingDetailViewModel through
    // this provider.
    summaryGeneratorProvider = singleton(() -> new SummaryGenerator());
    whisperModelManagerProvider = singleton(WhisperModelManager_Factory.create(contextProvider));

    // Keys are worker class names. HiltWorkerFactory looks up the class name that WorkManager asks
    // for in this map, so a worker left out of it is not created by this factory.
    Map<String, Provider<WorkerAssistedFactory<? extends ListenableWorker>>> workers = new HashMap<>();
    // TranscriptionWorker gets the recording repository and the model manager. uncheckedCast fits
    // the returned provider into the map's wildcard value type, which Java generics will not
    // accept directly.
    workers.put(TranscriptionWorker.class.getName(), uncheckedCast(TranscriptionWorker_AssistedFactory_Impl.create(
        TranscriptionWorker_Factory.create(recordingRepositoryProvider, whisperModelManagerProvider))));
    // Built once here; injectCallRecorderApp then gives this factory to the application.
    workerFactory = WorkerFactoryModule_ProvideFactoryFactory.provideFactory(workers);

    // Each entry marks one view-model class as creatable, and ViewModelFactory.create accepts a
    // class only if its key maps to TRUE here. This list must stay in step with
    // viewModelProviders, since both name the same fourteen classes under matching key strings.
    viewModelKeys.put(AppUpdateViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, AppUpdateViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    // CalendarViewModel and SettingsViewModel take their value from the nested KeyModule.provide
    // instead of a separate _ProvideFactory class, but the entry lands in the same map.
    viewModelKeys.put(CalendarViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, CalendarViewModel_HiltModules.KeyModule.provide());
    viewModelKeys.put(ContactListViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, ContactListViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    viewModelKeys.put(DictionaryViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, DictionaryViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    viewModelKeys.put(FolderViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, FolderViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    viewModelKeys.put(NumberFilterViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, NumberFilterViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    viewModelKeys.put(RecordingDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, RecordingDetailViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    viewModelKeys.put(RecordingListViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, RecordingListViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    viewModelKeys.put(SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SettingsViewModel_HiltModules.KeyModule.provide());
    viewModelKeys.put(SetupWizardViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, SetupWizardViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    viewModelKeys.put(StatisticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, StatisticsViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    viewModelKeys.put(TagManagementViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, TagManagementViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    viewModelKeys.put(TranscriptionEditorViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, TranscriptionEditorViewModel_HiltModules_KeyModule_ProvideFactory.provide());
    viewModelKeys.put(VoiceRecorderViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName, VoiceRecorderViewModel_HiltModules_KeyModule_ProvideFactory.provide());
  }

  /**
   * The application's onCreate calls this right after building the component and before the base
   * Application.onCreate runs, so the worker factory is in place by then.
   */
  public void injectCallRecorderApp(CallRecorderApp app) {
    app.setWorkerFactory(workerFactory);
  }

  /**
   * Passes six singleton providers to the service's members injector. The service therefore shares
   * the recorder, detector, repositories, contact resolver and filter manager with the rest of the
   * app.
   */
  @Override
  public void injectCallRecordingService(CallRecordingService callRecordingService) {
    CallRecordingService_MembersInjector.create(audioRecorderProvider, phoneCallDetectorProvider,
        recordingRepositoryProvider, contactResolverProvider, settingsRepositoryProvider,
        numberFilterManagerProvider).injectMembers(callRecordingService);
  }

  /** Hilt's view-model provider map; the SavedStateHandle is made only for the view models that take one. */
  private Map<String, Provider<? extends ViewModel>> viewModelProviders(Provider<SavedStateHandle> savedStateHandle) {
    // A new map and new factory objects are made on every create call, because two entries capture
    // the SavedStateHandle provider of that one request. The singleton providers they wrap are
    // still the shared ones.
    Map<String, Provider<? extends ViewModel>> map = new HashMap<>();
    map.put(AppUpdateViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, AppUpdateViewModel_Factory.create(appUpdateRepositoryProvider, appPreferencesProvider, apkDownloadManagerProvider));
    map.put(CalendarViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, CalendarViewModel_Factory.create(recordingRepositoryProvider));
    map.put(ContactListViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, ContactListViewModel_Factory.create(recordingRepositoryProvider));
    map.put(DictionaryViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, DictionaryViewModel_Factory.create(dictionaryDaoProvider));
    // FolderViewModel works on the DAOs directly, without a repository in between.
    map.put(FolderViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, FolderViewModel_Factory.create(folderDaoProvider, recordingDaoProvider));
    map.put(NumberFilterViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, NumberFilterViewModel_Factory.create(numberFilterManagerProvider));
    // This is one of the two view models that receive savedStateHandle, so its saved state comes
    // from the CreationExtras of the current request.
    map.put(RecordingDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, RecordingDetailViewModel_Factory.create(savedStateHandle, recordingRepositoryProvider, tagRepositoryProvider, workManagerProvider, bookmarkDaoProvider, exportManagerProvider, summaryGeneratorProvider));
    map.put(RecordingListViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, RecordingListViewModel_Factory.create(recordingRepositoryProvider, tagRepositoryProvider));
    map.put(SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, SettingsViewModel_Factory.create(contextProvider, settingsRepositoryProvider, whisperModelManagerProvider, appLockManagerProvider, darkModeManagerProvider, appPreferencesProvider));
    map.put(SetupWizardViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, SetupWizardViewModel_Factory.create(contextProvider, appPreferencesProvider, audioTestManagerProvider, whisperModelManagerProvider));
    map.put(StatisticsViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, StatisticsViewModel_Factory.create(recordingRepositoryProvider));
    // A plain lambda builds TagManagementViewModel, so each get constructs a new instance, just as
    // the factory-backed entries do.
    map.put(TagManagementViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, () -> new TagManagementViewModel(tagRepositoryProvider.get()));
    // This is the other entry that takes savedStateHandle, so no other view model causes a
    // SavedStateHandle to be created.
    map.put(TranscriptionEditorViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, TranscriptionEditorViewModel_Factory.create(savedStateHandle, transcriptionDaoProvider));
    map.put(VoiceRecorderViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, VoiceRecorderViewModel_Factory.create(contextProvider, recordingRepositoryProvider));
    return map;
  }

  private final class ViewModelFactory implements ViewModelProvider.Factory {
    /**
     * ViewModelProvider calls this when its store holds no instance for the requested class; the
     * result is then kept by that store, not by this component.
     */
    @Override
    public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
      // getName gives the binary class name, which has to equal the lazyClassKeyName strings used
      // as keys in both maps.
      String key = modelClass.getName();
      // Boolean.TRUE.equals turns both an absent key (null) and a key mapped to false into a
      // refusal. For example, requesting a view model that is missing from viewModelKeys throws
      // IllegalStateException naming that class instead of building it.
      if (!Boolean.TRUE.equals(viewModelKeys.get(key))) {
        throw new IllegalStateException("No view model bound for " + key);
      }
      // DoubleCheck makes the handle lazy and single. It is created from extras only if the chosen
      // factory calls get, and a second get within the same request returns the same handle.
      Provider<SavedStateHandle> savedStateHandle =
          DoubleCheck.provider((dagger.internal.Provider<SavedStateHandle>) () -> SavedStateHandleSupport.createSavedStateHandle(extras));
      // Looks up the key just checked and calls get once, producing one new view model.
      // modelClass.cast turns a provider that returns some other type into a ClassCastException
      // here rather than later.
      return modelClass.cast(viewModelProviders(savedStateHandle).get(key).get());
    }
  }

  /** A scoped binding; an implementation is bound to its interface as RepositoryModule's @Binds do. */
  @SuppressWarnings("unchecked")
  private static <T> Provider<T> singleton(dagger.internal.Provider<? extends T> provider) {
    // DoubleCheck calls the wrapped provider at most once and returns that result to every later
    // caller, including concurrent ones. The cast widens a provider of a subtype, such as an Impl
    // class, to the bound type T, which is how an implementation gets bound to its interface.
    return DoubleCheck.provider((dagger.internal.Provider<T>) provider);
  }

  /**
   * Used only to put the worker provider into the wildcard-typed map. It does no runtime check, so
   * a wrongly typed value would fail only where it is used.
   */
  @SuppressWarnings("unchecked")
  private static <T> T uncheckedCast(Object value) {
    return (T) value;
  }
}

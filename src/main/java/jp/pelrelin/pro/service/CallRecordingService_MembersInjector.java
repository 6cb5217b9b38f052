package jp.pelrelin.pro.service;

import dagger.MembersInjector;

import javax.inject.Provider;

import jp.pelrelin.pro.domain.repository.RecordingRepository;
import jp.pelrelin.pro.domain.repository.SettingsRepository;

/**
 * Sets CallRecordingService's fields after construction. A service is instantiated by the platform
 * with no arguments, so its dependencies cannot arrive through the constructor.
 */
public final class CallRecordingService_MembersInjector implements MembersInjector<CallRecordingService> {
  private final Provider<AudioRecorder> audioRecorderProvider;

  private final Provider<PhoneCallDetector> phoneCallDetectorProvider;

  private final Provider<RecordingRepository> recordingRepositoryProvider;

  private final Provider<ContactResolver> contactResolverProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<NumberFilterManager> numberFilterManagerProvider;

  public CallRecordingService_MembersInjector(Provider<AudioRecorder> audioRecorderProvider,
      Provider<PhoneCallDetector> phoneCallDetectorProvider,
      Provider<RecordingRepository> recordingRepositoryProvider,
      Provider<ContactResolver> contactResolverProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<NumberFilterManager> numberFilterManagerProvider) {
    this.audioRecorderProvider = audioRecorderProvider;
    this.phoneCallDetectorProvider = phoneCallDetectorProvider;
    this.recordingRepositoryProvider = recordingRepositoryProvider;
    this.contactResolverProvider = contactResolverProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.numberFilterManagerProvider = numberFilterManagerProvider;
  }

  /**
   * The providers are stored unresolved, and nothing is fetched until injectMembers runs.
   */
  public static MembersInjector<CallRecordingService> create(
      Provider<AudioRecorder> audioRecorderProvider,
      Provider<PhoneCallDetector> phoneCallDetectorProvider,
      Provider<RecordingRepository> recordingRepositoryProvider,
      Provider<ContactResolver> contactResolverProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<NumberFilterManager> numberFilterManagerProvider) {
    return new CallRecordingService_MembersInjector(audioRecorderProvider, phoneCallDetectorProvider, recordingRepositoryProvider, contactResolverProvider, settingsRepositoryProvider, numberFilterManagerProvider);
  }

  @Override
  public void injectMembers(CallRecordingService instance) {
    injectAudioRecorder(instance, audioRecorderProvider.get());
    injectPhoneCallDetector(instance, phoneCallDetectorProvider.get());
    injectRecordingRepository(instance, recordingRepositoryProvider.get());
    injectContactResolver(instance, contactResolverProvider.get());
    injectSettingsRepository(instance, settingsRepositoryProvider.get());
    injectNumberFilterManager(instance, numberFilterManagerProvider.get());
  }

  /**
   * These static setters write fields directly, so the fields must stay non-private in
   * CallRecordingService.
   */
  public static void injectAudioRecorder(CallRecordingService instance, AudioRecorder audioRecorder) {
    instance.audioRecorder = audioRecorder;
  }

  public static void injectPhoneCallDetector(CallRecordingService instance,
      PhoneCallDetector phoneCallDetector) {
    instance.phoneCallDetector = phoneCallDetector;
  }

  public static void injectRecordingRepository(CallRecordingService instance,
      RecordingRepository recordingRepository) {
    instance.recordingRepository = recordingRepository;
  }

  public static void injectContactResolver(CallRecordingService instance,
      ContactResolver contactResolver) {
    instance.contactResolver = contactResolver;
  }

  public static void injectSettingsRepository(CallRecordingService instance,
      SettingsRepository settingsRepository) {
    instance.settingsRepository = settingsRepository;
  }

  public static void injectNumberFilterManager(CallRecordingService instance,
      NumberFilterManager numberFilterManager) {
    instance.numberFilterManager = numberFilterManager;
  }
}

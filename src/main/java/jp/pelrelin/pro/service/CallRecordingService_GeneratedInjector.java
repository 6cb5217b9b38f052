package jp.pelrelin.pro.service;

/**
 * Implemented by the component that fills CallRecordingService's injected fields.
 */
public interface CallRecordingService_GeneratedInjector {
  void injectCallRecordingService(CallRecordingService callRecordingService);
}

package jp.pelrelin.pro.service;

import android.app.Service;

import jp.pelrelin.pro.Hilt_CallRecorderApp;

/**
 * Stands where Hilt's generated base class would: injects the service's fields from the app
 * component in onCreate, before the subclass uses them.
 */
public abstract class Hilt_CallRecordingService extends Service {
  @Override
  public void onCreate() {
    ((Hilt_CallRecorderApp) getApplication()).getComponent()
        .injectCallRecordingService((CallRecordingService) this);
    super.onCreate();
  }
}

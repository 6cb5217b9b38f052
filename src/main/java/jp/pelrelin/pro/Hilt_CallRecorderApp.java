package jp.pelrelin.pro;

import android.app.Application;

import jp.pelrelin.pro.di.AppComponent;

/**
 * Stands where Hilt's generated base class would: creates the singleton component once and injects
 * the application before its own onCreate runs.
 */
public abstract class Hilt_CallRecorderApp extends Application {
  private AppComponent component;

  public AppComponent getComponent() {
    return component;
  }

  @Override
  public void onCreate() {
    component = new AppComponent(this);
    component.injectCallRecorderApp((CallRecorderApp) this);
    super.onCreate();
  }
}

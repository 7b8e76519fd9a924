/*
 * SingletonC implements this, giving the root component its method for injecting BaseApplication.
 */
package com.evdatec.signage.application;

public interface BaseApplication_GeneratedInjector {
  void injectBaseApplication(BaseApplication baseApplication);
}

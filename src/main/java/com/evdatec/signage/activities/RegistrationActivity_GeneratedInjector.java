/*
 * ActivityC implements this, gaining its method for injecting RegistrationActivity instances.
 */
package com.evdatec.signage.activities;

public  interface RegistrationActivity_GeneratedInjector {
  void injectRegistrationActivity(RegistrationActivity registrationActivity);
}

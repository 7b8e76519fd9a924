/*
 * Fills RegistrationActivity's signageApiService field from a provider. The create method or the
 * constructor stores the provider, and each injectMembers call fetches an instance and passes it
 * to the static setter.
 */
package com.evdatec.signage.activities;

import com.evdatec.signage.retrofit.service.SignageApiService;

import dagger.MembersInjector;
import dagger.internal.Provider;

public  final class RegistrationActivity_MembersInjector implements MembersInjector<RegistrationActivity> {
  private final Provider<SignageApiService> signageApiServiceProvider;

  public RegistrationActivity_MembersInjector(
      Provider<SignageApiService> signageApiServiceProvider) {
    this.signageApiServiceProvider = signageApiServiceProvider;
  }

  public static MembersInjector<RegistrationActivity> create(
      Provider<SignageApiService> signageApiServiceProvider) {
    return new RegistrationActivity_MembersInjector(signageApiServiceProvider);
  }

  @Override
  public void injectMembers(RegistrationActivity instance) {
    // get() runs on every injection, so whether instances are shared depends on how the provider
    // is bound.
    injectSignageApiService(instance, signageApiServiceProvider.get());
  }

  public static void injectSignageApiService(RegistrationActivity instance,
      SignageApiService signageApiService) {
    // This is a plain assignment from the same package, so the field must stay non-private in
    // RegistrationActivity.
    instance.signageApiService = signageApiService;
  }
}

/*
 * Fills KioskActivity's signageApiService field from a provider. The create method or the
 * constructor keeps the provider, and each injectMembers call fetches an instance and passes it to
 * the static setter.
 */
package com.evdatec.signage.activities;

import com.evdatec.signage.retrofit.service.SignageApiService;

import dagger.MembersInjector;
import dagger.internal.Provider;

public  final class KioskActivity_MembersInjector implements MembersInjector<KioskActivity> {
  private final Provider<SignageApiService> signageApiServiceProvider;

  public KioskActivity_MembersInjector(Provider<SignageApiService> signageApiServiceProvider) {
    this.signageApiServiceProvider = signageApiServiceProvider;
  }

  public static MembersInjector<KioskActivity> create(
      Provider<SignageApiService> signageApiServiceProvider) {
    return new KioskActivity_MembersInjector(signageApiServiceProvider);
  }

  @Override
  public void injectMembers(KioskActivity instance) {
    // get() runs on every injection, so whether instances are shared depends on how the provider
    // is bound.
    injectSignageApiService(instance, signageApiServiceProvider.get());
  }

  public static void injectSignageApiService(KioskActivity instance,
      SignageApiService signageApiService) {
    // This is a plain assignment, so the field must stay non-private in KioskActivity.
    instance.signageApiService = signageApiService;
  }
}

/*
 * ActivityC implements this, gaining its method for injecting DefaultCompositionPlayerActivity
 * instances.
 */
package com.evdatec.signage.activities;

public  interface DefaultCompositionPlayerActivity_GeneratedInjector {
  void injectDefaultCompositionPlayerActivity(DefaultCompositionPlayerActivity defaultCompositionPlayerActivity);
}

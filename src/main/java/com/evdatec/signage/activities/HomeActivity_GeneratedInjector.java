/*
 * ActivityC implements this, gaining its method for injecting HomeActivity instances.
 */
package com.evdatec.signage.activities;

public  interface HomeActivity_GeneratedInjector {
  void injectHomeActivity(HomeActivity homeActivity);
}

/*
 * ActivityC implements this, gaining its method for injecting KioskActivity instances.
 */
package com.evdatec.signage.activities;

public  interface KioskActivity_GeneratedInjector {
  void injectKioskActivity(KioskActivity kioskActivity);
}

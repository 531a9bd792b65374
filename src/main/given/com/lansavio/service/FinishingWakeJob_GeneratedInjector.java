/*
 * Declares one hook that fills the injected fields of an existing FinishingWakeJob.
 */
package com.lansavio.service;

public interface FinishingWakeJob_GeneratedInjector {
  void injectFinishingWakeJob(FinishingWakeJob finishingWakeJob);
}

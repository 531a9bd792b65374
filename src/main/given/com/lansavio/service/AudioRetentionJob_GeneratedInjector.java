/*
 * Declares one hook that fills the injected fields of an existing AudioRetentionJob.
 */
package com.lansavio.service;

public interface AudioRetentionJob_GeneratedInjector {
  void injectAudioRetentionJob(AudioRetentionJob audioRetentionJob);
}

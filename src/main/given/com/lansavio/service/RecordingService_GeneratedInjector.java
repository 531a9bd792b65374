/*
 * Declares one hook that fills the injected fields of an existing RecordingService.
 */
package com.lansavio.service;

public interface RecordingService_GeneratedInjector {
  void injectRecordingService(RecordingService recordingService);
}

/*
 * Declares one hook that fills the injected fields of an existing ModelDownloadService.
 */
package com.lansavio.service;

public interface ModelDownloadService_GeneratedInjector {
  void injectModelDownloadService(ModelDownloadService modelDownloadService);
}

/*
 * Declares one hook that fills the injected fields of an existing LlmProcessingService.
 */
package com.lansavio.service;

public interface LlmProcessingService_GeneratedInjector {
  void injectLlmProcessingService(LlmProcessingService llmProcessingService);
}

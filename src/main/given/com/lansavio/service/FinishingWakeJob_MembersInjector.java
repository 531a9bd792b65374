/*
 * Puts the finishing queue into a FinishingWakeJob that was built elsewhere. The queue is fetched
 * from the provider every time injectMembers runs.
 */
package com.lansavio.service;

import com.lansavio.domain.finish.FinishingQueue;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FinishingWakeJob_MembersInjector implements MembersInjector<FinishingWakeJob> {
  private final Provider<FinishingQueue> finishingQueueProvider;

  public FinishingWakeJob_MembersInjector(Provider<FinishingQueue> finishingQueueProvider) {
    this.finishingQueueProvider = finishingQueueProvider;
  }

  public static MembersInjector<FinishingWakeJob> create(
      Provider<FinishingQueue> finishingQueueProvider) {
    return new FinishingWakeJob_MembersInjector(finishingQueueProvider);
  }

  @Override
  public void injectMembers(FinishingWakeJob instance) {
    injectFinishingQueue(instance, finishingQueueProvider.get());
  }

  /**
   * Assigns the package-visible field directly and stores the value as given, with no null check.
   * Any earlier queue on that job is replaced.
   */
  public static void injectFinishingQueue(FinishingWakeJob instance,
      FinishingQueue finishingQueue) {
    instance.finishingQueue = finishingQueue;
  }
}

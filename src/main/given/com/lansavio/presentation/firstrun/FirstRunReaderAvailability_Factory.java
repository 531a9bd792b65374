/*
 * Creates a FirstRunReaderAvailability that receives FirstRunFiles immediately but gets the
 * FirstRunCoordinator only on demand, through a Lazy wrapper around the coordinator provider.
 */
package com.lansavio.presentation.firstrun;

import com.lansavio.domain.firstrun.FirstRunCoordinator;
import com.lansavio.domain.firstrun.FirstRunFiles;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class FirstRunReaderAvailability_Factory implements Factory<FirstRunReaderAvailability> {
  private final Provider<FirstRunFiles> filesProvider;

  private final Provider<FirstRunCoordinator> firstRunProvider;

  public FirstRunReaderAvailability_Factory(Provider<FirstRunFiles> filesProvider,
      Provider<FirstRunCoordinator> firstRunProvider) {
    this.filesProvider = filesProvider;
    this.firstRunProvider = firstRunProvider;
  }

  @Override
  public FirstRunReaderAvailability get() {
    // DoubleCheck.lazy resolves the coordinator on the first Lazy.get() and returns that same
    // object afterwards. A new Lazy is made on each get(), so the remembered coordinator belongs
    // to one availability instance and is not shared between them.
    return newInstance(filesProvider.get(), DoubleCheck.lazy(firstRunProvider));
  }

  public static FirstRunReaderAvailability_Factory create(Provider<FirstRunFiles> filesProvider,
      Provider<FirstRunCoordinator> firstRunProvider) {
    return new FirstRunReaderAvailability_Factory(filesProvider, firstRunProvider);
  }

  public static FirstRunReaderAvailability newInstance(FirstRunFiles files,
      Lazy<FirstRunCoordinator> firstRun) {
    return new FirstRunReaderAvailability(files, firstRun);
  }
}

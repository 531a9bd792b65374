package com.lansavio;

/**
 * SingletonC implements this, which gives the root component its method for filling
 * LansavioApplication's fields.
 */
public interface LansavioApplication_GeneratedInjector {
  void injectLansavioApplication(LansavioApplication lansavioApplication);
}

/*
 * Empty final class with no fields, methods or constructors.
 */
package com.lansavio;

public final class LansavioApplication_ComponentTreeDeps {
}

/*
 * Declares an empty interface; implementing it adds no methods to a class.
 */
package com.welvalix.piq;

public interface adapterData {
}

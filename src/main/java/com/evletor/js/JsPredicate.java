/*
 * Yes-or-no test over any number of untyped arguments.
 */
package com.evletor.js;

public interface JsPredicate {

    boolean test(Object... args);
}

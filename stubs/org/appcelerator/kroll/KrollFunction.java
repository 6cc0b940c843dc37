/*
 * Stand-in for the Titanium SDK's KrollFunction: a script function handed to native code. No
 * JavaScript runs here, so the script's side supplies it as a Java lambda.
 */
package org.appcelerator.kroll;

import java.util.Map;

/**
 * Titanium's KrollFunction also has array-argument and callAsync forms.
 */
public interface KrollFunction {

    /** Calls the function with "this" set to the given object and one dictionary argument. */
    Object call(KrollObject thisObject, Map args);
}

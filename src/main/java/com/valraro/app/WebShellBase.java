/*
 * Declares an empty abstract class with no members or behaviour of its own.
 */
package com.valraro.app;

public abstract class WebShellBase {

}

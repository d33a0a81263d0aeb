/*
 * Abstract and empty, so it declares nothing and cannot be instantiated.
 */
package com.valraro.app;

public abstract class PlaceholderBase {}

/*
 * Gathers one-line static wrappers around newer platform APIs for window insets, inset animations,
 * system-bar control and SDK extensions. Each method makes a single platform call with its
 * arguments, except n, which does nothing.
 */
package com.capacitorjs.plugins.splashscreen;

import android.graphics.Insets;
import android.os.ext.SdkExtensions;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.animation.Interpolator;

public abstract class a_2 {
    public static void C(WindowInsetsController windowInsetsController) {
        windowInsetsController.hide(1);
    }

    /**
     * SdkExtensions is a newer platform class, so this must run only where the platform provides
     * it, and the argument is fixed here.
     */
    public static int b() {
        return SdkExtensions.getExtensionVersion(30);
    }

    public static WindowInsetsAnimation.Bounds i(Insets insets, Insets insets2) {
        return new WindowInsetsAnimation.Bounds(insets, insets2);
    }

    public static WindowInsetsAnimation j(int i, Interpolator interpolator, long j) {
        return new WindowInsetsAnimation(i, interpolator, j);
    }

    public static void n() {
    }

    public static void r(WindowInsets.Builder builder, int i, Insets insets) {
        builder.setInsets(i, insets);
    }

    /**
     * Uses a different fixed type mask from C, so the two calls hide different sets of insets.
     */
    public static void t(WindowInsetsController windowInsetsController) {
        windowInsetsController.hide(519);
    }

    /**
     * The fixed mask limits the change: only appearance bits inside it are set or cleared from i,
     * and all other bits keep their current state.
     */
    public static void u(WindowInsetsController windowInsetsController, int i) {
        windowInsetsController.setSystemBarsAppearance(i, 24);
    }

    public static void z(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsBehavior(2);
    }
}

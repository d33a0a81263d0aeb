/*
 * Bridges the splash library's exit callback to SplashScreen.d, supplying the screen and activity
 * captured at construction along with the view provider the library passes in.
 */
package com.capacitorjs.plugins.splashscreen;

import splash.ExitAnimationListener;
import splash.SplashViewProvider;

import ui.HostActivity;

public final class d_2 implements ExitAnimationListener {
    public final SplashScreen a;
    public final HostActivity b;

    public d_2(SplashScreen splashScreen, HostActivity activity) {
        this.a = splashScreen;
        this.b = activity;
    }

    @Override
    public final void onSplashScreenExit(SplashViewProvider splashScreenViewProvider) {
        SplashScreen.d(this.a, splashScreenViewProvider, this.b);
    }
}

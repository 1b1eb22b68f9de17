/*
 * MIDlet entry point that stores its single instance in a static field so the menu code can reach
 * it.
 */
package com.ea.game;

import unnamed.GameMidlet;

// Entry MIDlet of the bundle
public class BundleSdkMidlet extends GameMidlet {
    public static BundleSdkMidlet instance;

    public BundleSdkMidlet() {
        super();
        System.out.println("sssssssss");
        instance = this;
    }

    public void startApp() {
        super.startApp();
        System.out.println("startApp");

    }

    public void destroyApp(boolean unconditional) {
        // Always passes false to the superclass, whatever argument it receives.
        super.destroyApp(false);
    }
}

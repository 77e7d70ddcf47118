/*
 * Their null bodies get replaced; greeter() yields fresh HelloGreeters, sharedGreeter() one
 * instance.
 */
package xyz.drameto.example;

import xyz.drameto.pigeon.annotation.Inject;

public class Greetings {
    @Inject
    public Greeter greeter() {
        return null;
    }

    @Inject(singleton = true)
    public Greeter sharedGreeter() {
        return null;
    }
}

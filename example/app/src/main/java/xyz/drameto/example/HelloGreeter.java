/*
 * Only @Provider implementing Greeter; a second one fails the build.
 */
package xyz.drameto.example;

import xyz.drameto.pigeon.annotation.Provider;

@Provider
public class HelloGreeter implements Greeter {
    @Override
    public String greet(String name) {
        return "Hello, " + name;
    }
}

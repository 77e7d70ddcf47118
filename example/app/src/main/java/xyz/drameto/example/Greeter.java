/*
 * Interface that the @Inject methods in Greetings return and HelloGreeter implements.
 */
package xyz.drameto.example;

public interface Greeter {
    String greet(String name);
}

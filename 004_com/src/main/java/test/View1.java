/*
 * Declares an empty public class View1 with no fields or methods.
 */
package test;

public class View1 {
}

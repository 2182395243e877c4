/*
 * Declares an empty public class that has no fields or methods.
 */
package fi.selbenix.maggio.library.standalone;

public class DataBindingTriggerClass {
}

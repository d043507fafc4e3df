/*
 * Declares getID without the primary-key and auto-increment annotations that ActiveObjects puts on
 * it.
 */
package net.java.ao;

/** Stand-in for ActiveObjects' entity with an auto-increment ID. */
public interface Entity extends RawEntity<Integer> {
    int getID();
}

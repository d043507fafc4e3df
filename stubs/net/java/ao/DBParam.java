package net.java.ao;

/** Stand-in for ActiveObjects' column value given to ActiveObjects.create. */
public record DBParam(String field, Object value) {
}

/*
 * Declares only save, unlike ActiveObjects' RawEntity, which also declares getEntityManager.
 */
package net.java.ao;

/** Stand-in for ActiveObjects' entity: a row, written back by save(). */
public interface RawEntity<K> {
    void save();
}

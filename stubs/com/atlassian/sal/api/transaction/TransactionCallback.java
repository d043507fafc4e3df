package com.atlassian.sal.api.transaction;

/** Stand-in for the host's work run in one transaction. */
public interface TransactionCallback<T> {
    T doInTransaction();
}

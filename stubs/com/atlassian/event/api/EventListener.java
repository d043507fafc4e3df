package com.atlassian.event.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the host's mark of a method that takes events. */
@Retention(RetentionPolicy.RUNTIME)
public @interface EventListener {
}

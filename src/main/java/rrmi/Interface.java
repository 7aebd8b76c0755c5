package rrmi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime-retained marker annotation for service interfaces.
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface Interface {
}

/*
 * Runtime annotation supplying usage argument text and marking static scan methods.
 */
package command;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ShellClientArguments {
    String value();
}

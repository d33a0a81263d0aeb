/* Stand-in for the Capacitor Android bridge (not served as a jar here): a small working bridge. */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name() default "";
    Permission[] permissions() default {};
}

package com.nolio.platform.shared.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the automation agent's API: marks an action field as an input or output parameter,
 * by the name the agent sets or reads it under.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ParameterDescriptor {

    String name();

    String description();

    boolean in();

    boolean out();

    boolean nullable() default true;

    int order() default 0;

    String defaultValueAsString() default "";
}

package com.lorretor.android.powerinflater.bundle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that PowerInflater.loadBundle fills from the arguments under the field's name, or
 * argName. required: the key must be present; nonNull: its value must not be null.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PIArg {
    /**
     * Empty means the field's own name is the key.
     */
    String argName() default "";

    boolean required() default false;

    /**
     * Checked only when the key is present; a missing key is skipped unless required.
     */
    boolean nonNull() default false;
}

package com.lorretor.android.powerinflater.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that PowerInflater fills with the view whose id is the field's name, or the given
 * id. A view missing from the layout leaves the field null.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PIView {
    /**
     * 0 means no explicit id, so the id comes from the field name.
     */
    int id() default 0;
}

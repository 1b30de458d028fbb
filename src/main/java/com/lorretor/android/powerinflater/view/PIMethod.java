package com.lorretor.android.powerinflater.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that PowerInflater wires by its name: setup&lt;Name&gt;(view),
 * onClick&lt;Name&gt;([view]), onCheckedChanged&lt;Name&gt;(button, checked),
 * onItemSelected&lt;Name&gt;(adapterView, position) and onMenuItemClick&lt;Name&gt;([item]).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PIMethod {
    /**
     * 0 means no explicit id. A non-zero id also applies to other members with the same Name.
     */
    int id() default 0;
}

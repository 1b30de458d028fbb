package com.lorretor.android.powerinflater.menuitem;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an onMenuItemClick&lt;Name&gt;([MenuItem]) handler for the menu item whose id is Name
 * (first letter lower case), or the given menuId.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PIMenuMethod {
    /**
     * 0 means no explicit id, and the id is resolved from the method name.
     */
    int menuId() default 0;
}

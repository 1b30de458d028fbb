/*
 * Adds an integer select value to the ISelectAdapter contract.
 */
package com.jallafen.android.common.calendar;

import com.jallafen.android.common.interfaces.ISelectAdapter;

public interface ISelectView extends ISelectAdapter {

    int getSelectValue();

}

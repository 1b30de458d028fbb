/*
 * Supplies Joda-Time zones as fixed offsets read from java.util.TimeZone. Each offset is the raw
 * offset plus DST savings if daylight time applies at call time, so later transitions are not
 * followed.
 */
package com.jallafen.android.common.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

public class FastDateTimeZoneProvider implements Provider {

  public static final Set<String> AVAILABLE_IDS = new HashSet<>();

  static {
    AVAILABLE_IDS.addAll(Arrays.asList(TimeZone.getAvailableIDs()));
  }

  /** {@inheritDoc} */
  @Override
  public DateTimeZone getZone(final String id) {
    // A null ID gives UTC; TimeZone maps unknown IDs to GMT, so they get offset zero.
    if (id == null)
      return DateTimeZone.UTC;
    final TimeZone tz = TimeZone.getTimeZone(id);
    if (tz == null)
      return DateTimeZone.UTC;

    int rawOffset = tz.getRawOffset();
    if (tz.inDaylightTime(new Date()))
      rawOffset += tz.getDSTSavings();

    return DateTimeZone.forOffsetMillis(rawOffset);
  }

  /** {@inheritDoc} */
  @Override
  public Set getAvailableIDs() {
    return AVAILABLE_IDS;
  }

}

package com.galroto.gerrit.transports.orc;

import com.google.common.base.Function;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;

/**
 * This component handles time conversions between gerrit event times and ORC requirements.
 */
@Singleton
public class GerritToOrcEventTimeConverter implements Function<Long, String>, Provider<String> {

    @Override
    public String apply(Long eventTime) {
        // event time is in seconds; the millisecond part of the current time is added to it
        long millis = System.currentTimeMillis() % 1000;
        // Seconds times 1000 plus 0-999 ms, e.g. 1700000000 with clock ms 250 gives 1700000000250,
        // printed as ISO in UTC. A null eventTime throws on unboxing.
        DateTime utcEventTime = new DateTime(eventTime * 1000 + millis).toDateTime(DateTimeZone.UTC);
        return ISODateTimeFormat.dateTime().print(utcEventTime);
    }

    @Override
    public String get() {
        // Current time in the same ISO UTC format.
        DateTime utcEventTime = DateTime.now().toDateTime(DateTimeZone.UTC);
        return ISODateTimeFormat.dateTime().print(utcEventTime);
    }
}

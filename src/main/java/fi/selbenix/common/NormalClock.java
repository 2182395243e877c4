/*
 * Implements Clock with the system time, making a new Date on each call.
 */
package fi.selbenix.common;

import fi.selbenix.common.interfaces.Clock;

import java.util.Date;

public final class NormalClock implements Clock {
    @Override
    public Date getCurrentDate() {
        return new Date();
    }
}

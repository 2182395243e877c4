/*
 * Source of the current date, behind an interface any implementation can supply.
 */
package fi.selbenix.common.interfaces;

import java.util.Date;

public interface Clock {
    Date getCurrentDate();
}

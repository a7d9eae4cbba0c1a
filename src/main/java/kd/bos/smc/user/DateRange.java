/*
 * Both dates are fixed in the constructor, with no setters; nothing checks for null or that start
 * comes first.
 */
package kd.bos.smc.user;

import java.util.Date;

/**
 * A range of dates, both ends included.
 */
public class DateRange {

    private Date startDate;
    private Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}

/*
 * Carries a chart request: a date type string, an optional DateRange and a current-day timestamp,
 * each of which can be set after construction.
 */
package kd.bos.smc.user.service;

import java.util.Date;

import kd.bos.smc.user.DateRange;

public class DateRangeDTO {

    private DateRange dateRange;
    private Date crueentDay;
    private String dateType;

    /**
     * Leaves crueentDay null; use this form when the request will be read through getDateRange.
     */
    public DateRangeDTO(String dateType, DateRange dateRange) {
        this.dateRange = dateRange;
        this.dateType = dateType;
    }

    /**
     * Stamps the current time and leaves dateRange null, so services that call
     * getDateRange().getStartDate() fail on a request built this way.
     */
    public DateRangeDTO(String dateType) {
        this.dateType = dateType;
        this.crueentDay = new Date();
    }

    public DateRangeDTO() {
    }

    public Date getCrueentDay() {
        return crueentDay;
    }

    public void setCrueentDay(Date crueentDay) {
        this.crueentDay = crueentDay;
    }

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
    }
}

/*
 * One row of api/reports/stops. StopReportAdapter shows its start time, end time, duration and
 * address.
 */
package br.inf.gr.lidercar.Model.Report;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * One stop of the server's stops report. duration is in milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Stops {

    private String deviceName;
    /**
     * A long, which StopReportAdapter splits into whole hours and the minutes left over.
     */
    private long duration;
    private Date startTime;
    private Date endTime;
    private String address;
    private long positionId;

    public String getDeviceName() {
        return deviceName;
    }

    public long getDuration() {
        return duration;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getAddress() {
        return address;
    }

    public long getPositionId() {
        return positionId;
    }
}

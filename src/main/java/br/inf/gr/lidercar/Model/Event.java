package br.inf.gr.lidercar.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * An event (alert) of one device, from the server's events report.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Event {

    private long deviceId;
    private String type;
    private Date eventTime;

    public long getDeviceId() {
        return deviceId;
    }

    public String getType() {
        return type;
    }

    public Date getEventTime() {
        return eventTime;
    }
}

/*
 * Request body for sendCommand, naming the target device by id and the command by its type string.
 * Unknown fields in the reply are ignored.
 */
package br.inf.gr.lidercar.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A command sent to one device, such as "engineStop".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Command {

    private long deviceId;
    private String type;

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

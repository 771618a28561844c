/*
 * Read-only record that Jackson builds from api/positions, skipping unknown fields. It has no
 * setters.
 */
package br.inf.gr.lidercar.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

/**
 * A position reported by a device. Speed is in knots; attributes hold flags such as "blocked"
 * and "ignition".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {

    private long id;
    private long deviceId;
    private double latitude;
    private double longitude;
    /**
     * To convert knots to km/h, multiply by 1.852. For example, 10 knots is 18.52 km/h.
     */
    private double speed;
    private double course;
    private Date fixTime;
    private String address;
    /**
     * Values keep the JSON type the server sent, such as Boolean, Number or String, so check the
     * type before casting. The map is null when the JSON has no attributes.
     */
    private Map<String, Object> attributes;

    public long getId() {
        return id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public double getCourse() {
        return course;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}

/*
 * Data holder that Jackson fills from api/devices, skipping unknown fields. The app sets further
 * display fields on it later. DeviceListViewAdapter reads the name, address and imageId from it.
 */
package br.inf.gr.lidercar.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * A device as the server lists it. address, speed, fixTime and imageId are filled by the device
 * list from the latest position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {

    private long id;
    private String name;
    private String status;
    private String category;
    private long positionId;
    /**
     * A java.util.Date, which Jackson reads from a millisecond number or, with its default
     * settings, from an ISO-8601 string.
     */
    private Date lastUpdate;
    private String contact;
    private String photo;
    private String address;
    private double speed;
    private Date fixTime;
    /**
     * A drawable resource id chosen by the app, not data from the server. It is 0 until set.
     */
    private int imageId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCategory() {
        return category;
    }

    public long getPositionId() {
        return positionId;
    }

    public void setPositionId(long positionId) {
        this.positionId = positionId;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getContact() {
        return contact;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setFixTime(Date fixTime) {
        this.fixTime = fixTime;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }
}

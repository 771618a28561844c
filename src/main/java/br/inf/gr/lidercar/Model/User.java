/*
 * The session user that Jackson reads from api/session. The same object is also the body of
 * updateUser. Every field has a getter, so the whole object is sent back, with the fields from the
 * server resent unchanged. setPassword is its only setter.
 */
package br.inf.gr.lidercar.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

/**
 * The signed-in user, as the server's session call returns it. The map opens at latitude,
 * longitude and zoom; attributes hold "notificationTokens".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    private long id;
    private String name;
    private String email;
    private String login;
    private String phone;
    private boolean readonly;
    private boolean administrator;
    /**
     * Both coordinates are 0.0 when the JSON lacks them, since a double defaults to 0.
     */
    private double latitude;
    private double longitude;
    /**
     * 0 when the JSON lacks it, since an int defaults to 0.
     */
    private int zoom;
    private boolean twelveHourFormat;
    private String coordinateFormat;
    private boolean disabled;
    /**
     * Null when the JSON has no expiration time.
     */
    private Date expirationTime;
    private int deviceLimit;
    private int userLimit;
    private boolean deviceReadonly;
    private String token;
    private boolean limitCommands;
    private String poiLayer;
    /**
     * ChangePassword sets this before calling updateUser, so it goes to the server with the rest
     * of the user.
     */
    private String password;
    private String telegram;
    private String cpf;
    private String photo;
    private String instagram;
    private String whatsapp;
    /**
     * Kept as Map<String, Object> so nested JSON such as notificationTokens survives as read and
     * is sent back unchanged with updateUser.
     */
    private Map<String, Object> attributes;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getLogin() {
        return login;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Although the getter is named getReadonly, Jackson still maps it to the JSON property
     * "readonly", as it maps isDisabled to "disabled".
     */
    public boolean getReadonly() {
        return readonly;
    }

    public boolean getAdministrator() {
        return administrator;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public boolean getTwelveHourFormat() {
        return twelveHourFormat;
    }

    public String getCoordinateFormat() {
        return coordinateFormat;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public Date getExpirationTime() {
        return expirationTime;
    }

    public int getDeviceLimit() {
        return deviceLimit;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public boolean isDeviceReadonly() {
        return deviceReadonly;
    }

    public String getToken() {
        return token;
    }

    public boolean isLimitCommands() {
        return limitCommands;
    }

    public String getPoiLayer() {
        return poiLayer;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTelegram() {
        return telegram;
    }

    public String getCpf() {
        return cpf;
    }

    public String getPhoto() {
        return photo;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}

package br.inf.gr.lidercar.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One message of the server's WebSocket (api/socket): devices, positions or both.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {
    public List<Device> devices;
    public List<Position> positions;
}

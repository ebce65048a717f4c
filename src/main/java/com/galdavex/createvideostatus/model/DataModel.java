/*
 * Holds a single endpoint string, public and also reachable through a getter and setter.
 */
package com.galdavex.createvideostatus.model;

public class DataModel {

    public String endpoint;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }
}

/*
 * Has no setters; its private fields are written by reflection, as json2Bean does, and read
 * through the getters.
 */
package com.dorlenex.hygrowingxopensdk.entity;

/**
 * Activity status as returned by the inner growth SDK; filled from its JSON by json2Bean.
 */
public class ActivityStatusBean {
    private String id;
    private String status;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}

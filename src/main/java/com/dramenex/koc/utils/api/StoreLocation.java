/*
 * Plain holder for a store position: id and status codes, latitude and longitude, a text address,
 * and radius and distance values. Setters store each value as given with no checks; unset numbers
 * stay 0 and the address stays null.
 */
package com.dramenex.koc.utils.api;

public class StoreLocation {
    private int id;
    private int status;
    private double latitude;
    private double longitude;
    private String address;
    private double radius;
    private double distance;

    public int getId() {
        return id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getStatus() {
        return status;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}

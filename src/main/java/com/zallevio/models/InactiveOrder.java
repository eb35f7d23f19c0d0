package com.zallevio.models;

import java.util.ArrayList;

/**
 * One stop of the load in/out check list, as sent by the server, with its items.
 */
public class InactiveOrder {

    private int dropNo;
    private String ticket;
    private String schedDate;
    private String address;
    private String city;
    private String state;
    private String zip;
    private String statusMessage;
    private String customerName;
    private String stopType;
    private String serialNo;
    private ArrayList<InactiveOrderItem> items;

    public int getDropNo() {
        return dropNo;
    }

    public void setDropNo(int dropNo) {
        this.dropNo = dropNo;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public String getSchedDate() {
        return schedDate;
    }

    public void setSchedDate(String schedDate) {
        this.schedDate = schedDate;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setStopType(String stopType) {
        this.stopType = stopType;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * @return the items, null until setItems is called
     */
    public ArrayList<InactiveOrderItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<InactiveOrderItem> items) {
        this.items = items;
    }

}

package com.zallevio.models;

/**
 * One line of an InactiveOrder on the load in/out check list, with its checked state.
 */
public class InactiveOrderItem {

    private int lineNo;
    private String model;
    private String description;
    // the order this item belongs to
    private InactiveOrder order;
    // false until the driver (or a route marked done) checks it
    private boolean checked;

    public int getLineNo() {
        return lineNo;
    }

    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public InactiveOrder getOrder() {
        return order;
    }

    public void setOrder(InactiveOrder order) {
        this.order = order;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}

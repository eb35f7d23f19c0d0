package com.zallevio.models;

import java.util.ArrayList;

public class InactiveOrderList {

    /**
     * Shared static list, null until setOrders is called. The getter hands out this same
     * reference, not a copy.
     */
    public static ArrayList<InactiveOrder> orders;

    /**
     * @return the orders
     */
    public static ArrayList<InactiveOrder> getOrders() {
        return orders;
    }

    /**
     * @param orders the orders to set
     */
    public static void setOrders(ArrayList<InactiveOrder> orders) {
        InactiveOrderList.orders = orders;
    }

}

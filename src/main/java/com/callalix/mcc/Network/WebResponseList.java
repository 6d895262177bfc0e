package com.callalix.mcc.Network;

import java.util.ArrayList;

/**
 * One page of a list: items holds the page, totalCount the size of the whole filtered list.
 */
public class WebResponseList<T> {

    ArrayList<T> items;
    int totalCount;

    public ArrayList<T> getItems() {
        return items;
    }

    public int getTotalCount() {
        return totalCount;
    }
}

/*
 * Immutable record of one history entry, set entirely through the constructor and read through
 * getters. The id is stored but has no getter, and amount and createdAt stay as the Strings they
 * were given.
 */
package com.cylarix.userapp.model;

import java.util.Map;

/** One row of the account's history, as /histories lists it. */
public class HistoryItem {
    private final int id;
    private final String historyType;
    private final String amount;
    private final String status;
    private final String createdAt;
    /**
     * Kept by reference, so later changes by whoever passed the map in show up through getDetails.
     */
    private final Map<String, String> details;

    public HistoryItem(int id, String historyType, String amount, String status, String createdAt, Map<String, String> details) {
        this.id = id;
        this.historyType = historyType;
        this.amount = amount;
        this.status = status;
        this.createdAt = createdAt;
        this.details = details;
    }

    public String getHistoryType() {
        return historyType;
    }

    public String getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public Map<String, String> getDetails() {
        return details;
    }
}

/*
 * Gson wrapper that reads the Cells array into a list of Cell descriptions. The list is null when
 * the key is absent.
 */
package pl.minebex.websocketcloudclient.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Contains cell description's list
 */
public class MobileDisplayProperties {
    @SerializedName("Cells")
    List<Cell> cells;

    public List<Cell> getCells() {
        return cells;
    }

    @Override
    public String toString() {
        return "MobileDisplayProperties{" +
                "cells=" + cells +
                '}';
    }
}

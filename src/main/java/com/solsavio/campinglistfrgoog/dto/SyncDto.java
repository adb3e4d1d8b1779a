/*
 * Top-level sync envelope holding the myLists payload and a syncStatus that only parsing can fill.
 * toJson serialises the whole tree with a default Gson, and fromJson parses JSON into this same
 * instance.
 */
package com.solsavio.campinglistfrgoog.dto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import java.util.List;

public class SyncDto {

    private List<ListDto> myLists;
    private String syncStatus;

    public List<ListDto> getMyLists() {
        return myLists;
    }

    public void setMyLists(List<ListDto> myLists) {
        this.myLists = myLists;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public String toJson() {
        // A default Gson omits null fields, so an unset myLists or syncStatus is left out of the
        // output.
        return new Gson().toJson(this);
    }

    // Gson fills this instance rather than a new one.
    public void fromJson(String json) {
        // Because the creator returns this, fields absent from the JSON keep their current values,
        // and a JSON null leaves the instance unchanged.
        new GsonBuilder().registerTypeAdapter(SyncDto.class, (InstanceCreator<SyncDto>) type -> this)
                .create().fromJson(json, SyncDto.class);
    }
}

/*
 * Gson model of a user's named collection; its annotated fields map to the server's JSON keys,
 * with "data" holding the action list. The setters return this so calls can be chained, as the
 * save path does. An id of 0 or less marks a collection that has not yet been stored on the
 * server.
 */
package com.iot.tn.app.collection;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MCollection {
    @SerializedName("id")
    private int id;

    @SerializedName("user_id")
    private int userId;

    @SerializedName("name")
    private String name;

    @SerializedName("data")
    private List<MCollectionAction> actionList;

    public MCollection() {
    }

    public int getId() {
        return id;
    }

    public MCollection setId(int id) {
        this.id = id;
        return this;
    }

    public int getUserId() {
        return userId;
    }

    public MCollection setUserId(int userId) {
        this.userId = userId;
        return this;
    }

    public String getName() {
        return name;
    }

    public MCollection setName(String name) {
        this.name = name;
        return this;
    }

    public List<MCollectionAction> getActionList() {
        return actionList;
    }

    public MCollection setActionList(List<MCollectionAction> actionList) {
        this.actionList = actionList;
        return this;
    }
}

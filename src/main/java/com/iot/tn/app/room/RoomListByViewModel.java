/*
 * Keeps the fetched room list across configuration changes. It stays null until the first
 * successful load, which is how RoomListFragment decides whether to fetch.
 */
package com.iot.tn.app.room;

import android.arch.lifecycle.ViewModel;

import java.util.List;

public class RoomListByViewModel extends ViewModel {

    private List<Room> roomList;

    public List<Room> getRoomList() {
        return roomList;
    }

    public RoomListByViewModel setRoomList(List<Room> roomList) {
        this.roomList = roomList;
        return this;
    }
}

/*
 * A plain holder for one menu row: an action id compared against the MENU_ constants, a drawable
 * resource id and a label. Its setters return this so calls can be chained.
 */
package com.iot.tn.app.user;

public class MenuProfile {
    /**
     * MenuFragment's click handler compares row ids against these values, so each constant must
     * stay distinct.
     */
    public final static int MENU_PROFILE = 2;
    public final static int MENU_LOG = 5;
    public final static int MENU_FEEDBACK = 3;
    public final static int MENU_LOGOUT = 4;
    public final static int MENU_SHARE_DEVICE = 1;
    private int idImg;
    private String name;
    private int id;

    public MenuProfile() {
    }

    public MenuProfile(int id, int idImg, String name) {
        this.idImg = idImg;
        this.name = name;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public MenuProfile setId(int id) {
        this.id = id;
        return this;
    }

    public int getIdImg() {
        return idImg;
    }

    public MenuProfile setIdImg(int idImg) {
        this.idImg = idImg;
        return this;
    }

    public String getName() {
        return name;
    }

    public MenuProfile setName(String name) {
        this.name = name;
        return this;
    }
}

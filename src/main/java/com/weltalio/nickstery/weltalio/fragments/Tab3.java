package com.weltalio.nickstery.weltalio.fragments;

/**
 * Downloads: the database's DOWNLOADED rows, played from the local file (adapter type 3).
 */
public class Tab3 extends Tab2 {

    public Tab3() {
        dbType = 0;
        adapterType = 3;
    }
}

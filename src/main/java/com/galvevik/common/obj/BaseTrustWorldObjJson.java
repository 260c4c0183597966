/*
 * Holds a status and message pair set by its one constructor; both fields stay public and
 * writable.
 */
package com.galvevik.common.obj;

public class BaseTrustWorldObjJson {
    public String status;
    public String message;


    public BaseTrustWorldObjJson(String status, String message) {
        this.status = status;
        this.message = message;
    }
}

/*
 * Public string fields for a response code, message and service name, with no logic.
 */
package com.galvevik.common.obj;

public class BaseObjJson {
    public String code;
    public String message;
    public String serviceName;
}

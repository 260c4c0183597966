/*
 * Serializable holder for an action type, URL, name, title and description as public strings, with
 * a fixed serialVersionUID.
 */
package com.galvevik.common.obj;

import java.io.Serializable;

public class DataEvent implements Serializable {

	private static final long serialVersionUID = -3310634738436274159L;

    public String typeAction;
    public String url;

    public String name;
    public String title;
    public String desc;
}

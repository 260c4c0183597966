/*
 * Place entry whose constructor sets only the province and district names. The three id fields
 * stay null until they are assigned directly.
 */
package com.galvevik.common.obj;

public class ProvinceObj {

    public String provinceName;
    public String districtName;

    public String provinceId;
    public String districtId;
    public String id;

    public ProvinceObj(String provinceName, String districtName){
        this.provinceName = provinceName;
        this.districtName = districtName;
    }
}

/*
 * Joins a tag, its length as uppercase hex padded to an even digit count, and a value; length 10
 * gives "0A", 300 gives "012C".
 */
package com.ps.mpos.lib.core.model;

public class TagLengthValue {
  String tag;
  int length;
  String value;
  public TagLengthValue(String tag, int length, String value) {
    this.tag = tag;
    this.length = length;
    this.value = value;
  }
  public String getValue() {
  	String hex;
  	
  	System.out.println("length:" + length);
  	// The length is used as given, not measured from value.
  	hex = Integer.toHexString(length).toUpperCase();
  	System.out.println("hex=" + hex);
  	if(hex.length() % 2 != 0){
  		hex = "0" + hex;
  	}
  	
    return tag + hex + this.value;
  }
}

/*
 * Bean describing two steps, a pre step with type, URL, parameter and method, and a post step with
 * type, URL and method, plus a package name and a partner-app type. Outside this package the
 * fields are reachable only through the plain getters and setters below. Those accessors do no
 * checks or conversion, so a field that was never set reads back as null. Nothing here orders the
 * two steps or links them; callers decide when each step's values are used.
 */
package com.galvevik.common.obj;

public class DataIntegrated {

    String preType;
    String preUrl;
    /**
     * Only the pre step has a parameter string; the post step has no matching field.
     */
    String preParam;

    String postType;
    String postUrl;

    /**
     * packageName and typePartnerApp are shared by both steps rather than split by pre and post.
     */
    String packageName;
    String preMethod;
    String postMethod;
    String typePartnerApp;

    public String getPreType() {
        return preType;
    }

    public void setPreType(String preType) {
        this.preType = preType;
    }

    public String getPreUrl() {
        return preUrl;
    }

    public void setPreUrl(String preUrl) {
        this.preUrl = preUrl;
    }

    public String getPreParam() {
        return preParam;
    }

    public void setPreParam(String preParam) {
        this.preParam = preParam;
    }

    public String getPostType() {
        return postType;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTypePartnerApp() {
        return typePartnerApp;
    }

    public void setTypePartnerApp(String typePartnerApp) {
        this.typePartnerApp = typePartnerApp;
    }

    public String getPreMethod() {
        return preMethod;
    }

    public void setPreMethod(String preMethod) {
        this.preMethod = preMethod;
    }

    public String getPostMethod() {
        return postMethod;
    }

    public void setPostMethod(String postMethod) {
        this.postMethod = postMethod;
    }
}

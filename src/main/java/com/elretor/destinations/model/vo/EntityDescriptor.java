package com.elretor.destinations.model.vo;

import java.util.Date;
import java.util.Map;

public abstract class EntityDescriptor {

    /**
     * isShell has no initializer and starts null. isSideloaded below is primitive and starts
     * false.
     */
    public Boolean isShell;

    public String selfHref = null;
    public String entityId = null;
    public String name = null;
    public String version = null;
    public Date published = null; //date/time in UTC
    public Date created = null; //date/time in UTC
    public Date modified = null; //date/time in UTC
    public String publicationId = null;
    public String url = null;
    public Map<String, LinkDescriptor> links = null;

    public String edgeAuthToken = null;
    /**
     * The timestamp, expiration and duration are boxed Longs that start null. Their units are not
     * fixed here.
     */
    public Long edgeAuthTokenTimestamp = null;
    public Long edgeAuthTokenExpiration = null;
    public Long edgeAuthTokenDuration = null;
    public String edgeAuthTokenScope = null;

    // This flag indicates if it's been side-loaded - content shipped with the app.
    public boolean isSideloaded = false;

}

// Stand-in for the host's class: the request that the host hands to an engine for one cache operation.
package coldfusion.tagext.io.cache;

public class CacheTO {
    public Object id;
    public Object value;
    public String region;
    public String appname;
    public String objecttype;
    public String directory;
    public boolean getQuiet;
    public boolean exact;
    public boolean eternal;
    public long timetoidle = -1;
    public long timetoLive = -1;

    public void setId(Object id) {
        this.id = id;
    }

    public void setKey(String region) {
        this.region = region;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public void setObjecttype(String objecttype) {
        this.objecttype = objecttype;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

// Stand-in for the host's class: a Hashtable whose String keys match in any case.
package coldfusion.util;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class CaseInsensitiveHashtable extends Hashtable {
    private static final long serialVersionUID = 1L;

    public CaseInsensitiveHashtable() {
    }

    public CaseInsensitiveHashtable(Map map) {
        putAll(map);
    }

    private static Object key(Object k) {
        return k instanceof String ? ((String) k).toUpperCase(Locale.ROOT) : k;
    }

    @Override
    public synchronized Object put(Object k, Object v) {
        return super.put(key(k), v);
    }

    @Override
    public synchronized void putAll(Map m) {
        for (Object e : m.entrySet()) {
            put(((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
        }
    }

    @Override
    public synchronized Object get(Object k) {
        return super.get(key(k));
    }

    @Override
    public synchronized boolean containsKey(Object k) {
        return super.containsKey(key(k));
    }

    @Override
    public synchronized Object remove(Object k) {
        return super.remove(key(k));
    }
}

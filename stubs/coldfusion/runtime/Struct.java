// Stand-in for the host's class: a map whose String keys match in any case and which may hold null values.
package coldfusion.runtime;

import java.util.HashMap;
import java.util.Locale;

public class Struct extends HashMap<Object, Object> {
    private static final long serialVersionUID = 1L;

    private static Object key(Object k) {
        return k instanceof String ? ((String) k).toUpperCase(Locale.ROOT) : k;
    }

    @Override
    public Object put(Object k, Object v) {
        return super.put(key(k), v);
    }

    @Override
    public Object get(Object k) {
        return super.get(key(k));
    }

    @Override
    public boolean containsKey(Object k) {
        return super.containsKey(key(k));
    }

    @Override
    public Object remove(Object k) {
        return super.remove(key(k));
    }
}

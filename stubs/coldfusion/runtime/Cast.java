// Stand-in for the host's class: converts the host's values (numbers, booleans and their strings).
package coldfusion.runtime;

public class Cast {

    public static boolean _boolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        String s = String.valueOf(o).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
            return true;
        }
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
            return false;
        }
        return _double(s) != 0;
    }

    public static int _int(Object o) {
        return (int) _long(o);
    }

    public static long _long(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        }
        String s = String.valueOf(o).trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
            return 1;
        }
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
            return 0;
        }
        return (long) _double(s);
    }

    private static double _double(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The value " + s + " cannot be converted to a number.");
        }
    }
}

// Stand-in for the host's class: the regular expression search that the engines use to match ids.
package coldfusion.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CFPage {

    /** 1-based position of the first case-insensitive match of regex in text, 0 for none. */
    public static Integer REFindNoCase(String regex, String text) {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
        return m.find() ? m.start() + 1 : 0;
    }
}

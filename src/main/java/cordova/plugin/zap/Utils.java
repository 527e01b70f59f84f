/*
 * Builds decimal formatters with English symbols, so the decimal separator is a period whatever
 * the device locale.
 */
package cordova.plugin.zap;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Utils {

    private Utils() {
        throw new IllegalAccessError("Utility class");
    }

    public static DecimalFormat getDoubleZeroFormatter(){
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
        // Always two decimals and no grouping, so 0.5 gives "0.50" and 1234.5 gives "1234.50".
        return  new DecimalFormat("#0.00", otherSymbols);
    }

    public static DecimalFormat getSingleZeroFormatter(){
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.ENGLISH);
        // One decimal, so 7 gives "7.0".
        return  new DecimalFormat("#0.0", otherSymbols);
    }


}

/*
 * Holds process-wide static billing state keyed by Sku: purchase flags, store prices, suggestion
 * flags and checked flags. The static block seeds purchase and suggestion flags with false for
 * every Sku, so their getters can unbox without a missing-key check. Prices and checked start
 * empty and fall back to an empty string or false. The activity's billing task fills prices and
 * checked, and purchases set the flags that hasSku reads.
 */
package fm.mystage.noterecognition.billing;

import java.util.HashMap;
import java.util.Map;

public class Billings {

    private static Map<Sku, Boolean> billings
            = new HashMap<>();
    private static Map<Sku, String> prices
            = new HashMap<>();
    private static Map<Sku, Boolean> suggestions
            = new HashMap<>();
    private static Map<Sku, Boolean> checked
            = new HashMap<>();

    static {
        for (Sku sku : Sku.values()) {
            Billings.billings.put(sku, false);
            Billings.suggestions.put(sku, false);
        }
    }

    public static Sku getSku(String deposit) {
        for (Sku sku : Sku.values()) {
            if (deposit.equals(sku.getValue())) {
                return sku;
            }
        }
        return null;
    }

    public static String getSkuPrice(Sku sku) {
        return (prices.containsKey(sku)) ? prices.get(sku) : "";
    }

    public static Boolean hasPrice(Sku sku) {
        return prices.containsKey(sku);
    }

    /**
     * Owning premium unlocks every Sku: with premium set to true, hasSku(save) returns true even
     * if save was never bought.
     */
    public static boolean hasSku(Sku sku) {
        boolean premium = billings.get(Sku.premium);
        if(!premium) {
            return billings.get(sku);
        } else {
            return true;
        }
    }

    public static Boolean isChecked(Sku sku) {
        return (checked.containsKey(sku)) ? checked.get(sku) : false;
    }

    public static boolean isSuggested(Sku sku) {
        return suggestions.get(sku);
    }

    public static void setChecked(Sku sku) {
        checked.put(sku, true);
    }

    public static void setSkuPrice(Sku sku, String price) {
        prices.put(sku, price);
    }

    /**
     * Returns the previous flag, which the static seeding makes false on a first purchase and true
     * on a repeat.
     */
    public static boolean setSkuPurchased(Sku sku) {
        return billings.put(sku, true);
    }

    public static boolean setSkuSuggested(Sku sku) {
        return suggestions.put(sku, true);
    }

    public enum Sku {

        adFree("adfree"),
        longRecords("long_records"),
        premium("premium"),
        save("save");
        String value = "";

        Sku(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}

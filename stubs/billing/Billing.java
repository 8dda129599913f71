package billing;

/**
 * Stand-in for the app store's billing service, which cannot be reached here. Every purchase
 * answers unpaid; only a test's own call to setPaid changes that.
 */
public class Billing {
    private static boolean paid = false;

    /** Asks to buy the product; true only when it is paid for. */
    public static boolean purchase(String product) {
        return paid;
    }

    public static void setPaid(boolean p) {
        paid = p;
    }
}

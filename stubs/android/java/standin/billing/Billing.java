/*
 * STAND-IN: this class stands in for the app store's billing service, which is not rebuilt here.
 * It answers UNPAID. Only a test's own call to setPaidForTest(true) makes it answer paid; it then
 * returns an order id and a purchase token.
 */
package standin.billing;

public final class Billing {

    /** A completed purchase. */
    public static final class Purchase {
        public final String orderId;
        public final String purchaseToken;
        public final long purchaseTime;

        Purchase(String orderId, String purchaseToken, long purchaseTime) {
            this.orderId = orderId;
            this.purchaseToken = purchaseToken;
            this.purchaseTime = purchaseTime;
        }
    }

    private static volatile boolean paid;
    private static int count;

    private Billing() {
    }

    /** For tests only. */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    /** Asks for the purchase of productId: null when unpaid. */
    public static synchronized Purchase purchase(String productId) {
        if (!paid)
            return null;
        count++;
        return new Purchase("STANDIN.ORDER." + count, "standin-token-" + productId + "-" + count,
                System.currentTimeMillis());
    }
}

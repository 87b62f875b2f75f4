// Stand-in for Google Play's in-app billing service, which cannot be had here: it sells the store stand-in's paid
// books at their prices and answers unpaid (nothing owned, a purchase not completed) unless test code sets it to paid.
package storestub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** The service's binder; the harness hands it to the app for the billing bind, as the phone would. */
public final class PlayBillingStandIn extends IInAppBillingService.Stub {

    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    /** Every purchase made: purchase token -> product id (the store checks orders against it). */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static volatile boolean paid;

    private final Context context;
    /** This phone's Play account: the purchase data (JSON) of the items it bought. */
    private final List<String> owned = new CopyOnWriteArrayList<>();

    private PlayBillingStandIn(Context context) {
        this.context = context;
    }

    /** Registers a new stand-in (nothing owned) as the service behind this application's Play billing bind. */
    public static void bindFor(Application application) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new PlayBillingStandIn(application));
    }

    /** For test code alone (unpaid again at its end). Paid: a purchase completes and the item is owned from then on. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** The store's check of an order: whether this token bought this product. */
    static boolean purchased(String productId, String purchaseToken) {
        return productId.equals(TOKENS.get(purchaseToken));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Map<String, String> prices = Catalogue.paidPrices();
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(sku)) {
                details.add(json("productId", sku, "type", type, "price", prices.get(sku)));
            }
        }
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /** The purchase screen; paid, the purchase is made and the screen returns it, else it returns "cancelled". */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!Catalogue.paidPrices().containsKey(sku)) return answer(4);
        Intent screen = new Intent(context, PurchaseScreen.class);
        screen.putExtra(RESPONSE_CODE, paid ? 0 : 1);
        if (paid) {
            String token = UUID.randomUUID().toString();
            String data = json("orderId", "GPA." + token, "packageName", packageName, "productId", sku,
                    "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", developerPayload,
                    "purchaseToken", token);
            TOKENS.put(token, sku);
            owned.add(data);
            screen.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
        }
        Bundle answer = answer(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(owned);
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) signatures.add("");
        Bundle answer = answer(0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private static Bundle answer(int response) {
        Bundle b = new Bundle();
        b.putInt(RESPONSE_CODE, response);
        return b;
    }

    private static String json(Object... pairs) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) j.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return j.toString();
    }

    /** Play's purchase screen: returns what the purchase came to (RESULT_OK with the purchase, or cancelled). */
    public static final class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(getIntent().getIntExtra(RESPONSE_CODE, 1) == 0 ? RESULT_OK : RESULT_CANCELED, getIntent());
            finish();
        }
    }
}

/*
 * Covers MainActivity without recording: startup layout and permission requests, the drawer's
 * share, privacy, rate and back handling, and in-app purchases. Billing runs against a
 * StandInBillingService bound through the billing intent, with AsyncTasks run inline so the
 * purchase state is settled by the time start returns. Purchase state lives in static maps of
 * Billings, so forgetPurchases clears it after each test and after each recording test too.
 */
package fm.mystage.noterecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.ViewGroup;

import com.android.vending.billing.StandInBillingService;

import fm.mystage.noterecognition.billing.Billings;
import fm.mystage.noterecognition.views.NotesView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The store is bound only by startWithStore; own marks a product as bought before the activity
     * asks.
     */
    private final StandInBillingService store = new StandInBillingService(RuntimeEnvironment.getApplication());

    @Before
    public void runBillingTasksInline() {
        // Runs AsyncTask work on the calling thread so billing queries finish inside start; it is
        // restored to the default after each test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.overrideExecutor(null);
        forgetPurchases();
    }

    static void forgetPurchases() {
        // Every product is set back to not owned, and the fetched prices are cleared.
        Map<Billings.Sku, Boolean> owned = ReflectionHelpers.getStaticField(Billings.class, "billings");
        owned.replaceAll((sku, value) -> false);
        ReflectionHelpers.<Map<?, ?>>getStaticField(Billings.class, "prices").clear();
    }

    static MainActivity start() {
        // setup drives the activity through create, start, resume and visible; idling then runs
        // what those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private MainActivity startWithStore() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "Billing"), store);
        return start();
    }

    private static void select(MainActivity activity, int item) {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsWithToolbarDrawerAndNotesAreaAndAsksForPermissions() {
        MainActivity activity = start();
        assertNotNull(activity.getSupportActionBar());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertTrue(((ViewGroup) activity.findViewById(R.id.notesViewLayout)).getChildAt(0) instanceof NotesView);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET)));

        // denied: Calibrate asks again instead of recording
        Object asked = shadowOf(activity).getLastRequestedPermission();
        activity.findViewById(R.id.overlayButton).performClick();
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.noiseRecorder.isRecording());
    }

    @Test
    public void drawerSharesOpensPrivacyRatesAndClosesOnBack() {
        MainActivity activity = start();
        select(activity, R.id.nav_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getText(R.string.share), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT));

        select(activity, R.id.nav_privacy);
        assertEquals(Uri.parse("https://app-developer.example/privacy"), shadowOf(activity).getNextStartedActivity().getData());

        // no store app: the store's web page opens
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=fm.mystage.noterecognition");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only a browser resolves the web URI. With checkActivities on, starting an intent nothing
        // resolves throws, so the store-app intent fails and the web page must open.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        select(activity, R.id.nav_rate);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // A fresh activity reports rated, so the rating outlives the activity that made it.
        assertTrue(start().isRated());

        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // Back with the drawer open must close the drawer instead of finishing the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // 50 steps of 20 ms give the closing animation 1 s; computeScroll advances the drawer's
        // scroller each step.
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void productsShowTheirPricesAndBuyingStartsThePurchaseFlow() {
        MainActivity activity = startWithStore();
        Menu menu = activity.navigationView.getMenu();
        // The menu title is the product label, a space and the price the store reports.
        assertEquals(activity.getString(R.string.purchase_save) + " " + StandInBillingService.PRICE, menu.findItem(R.id.nav_purchase_save).getTitle().toString());

        select(activity, R.id.nav_purchase_save);
        RoboIntentSender sender = (RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest().intentSender;
        // Buying starts an intent-sender flow whose saved intent's URI ends with the product id
        // save.
        assertTrue(shadowOf(sender.getPendingIntent()).getSavedIntent().getData().toString().endsWith("&sku=save"));
    }

    @Test
    public void withoutStoreAProductIsNotAvailable() {
        MainActivity activity = start();
        select(activity, R.id.nav_purchase_premium);
        assertEquals("Sorry, this IAB isn't available.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedProductsAreNotOfferedAgainAndPremiumOwnsAll() {
        store.own("save");
        // Each startWithStore builds a new activity, which reads the owned products from the store
        // at start.
        Menu menu = startWithStore().navigationView.getMenu();
        assertFalse(menu.findItem(R.id.nav_purchase_save).isVisible());
        assertTrue(menu.findItem(R.id.nav_purchase_premium).isVisible());

        store.own("premium");
        menu = startWithStore().navigationView.getMenu();
        // Owning premium hides every purchase item, including those not bought one by one.
        for (int item : new int[]{R.id.nav_purchase_ad_free, R.id.nav_purchase_long_records, R.id.nav_purchase_premium, R.id.nav_purchase_save}) {
            assertFalse(menu.findItem(item).isVisible());
        }
    }
}

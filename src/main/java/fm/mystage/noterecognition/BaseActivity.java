/*
 * Base activity for the app's screens, setting up the toolbar, the navigation drawer, two saved
 * counters and an overlay layer made of two messages, three buttons and a panel that inflates a
 * layout on demand. Nearly every overlay change goes through synchronizedPost, which runs queued
 * runnables one at a time, in the order they were added, on the handler's thread. Calls made in a
 * row, from any thread, therefore take effect in that order. Drawer items open a share chooser, a
 * privacy page, the store page, an About overlay, purchase flows or the subclass's load panel.
 * Subclasses supply loadOverlay, showControls, hideDetectionLevelSeekBar and refreshBillings.
 */
package fm.mystage.noterecognition;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import fm.mystage.noterecognition.billing.Billings;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate must run before any overlay or drawer method, because every view field used below is
 * looked up there.
 */
public abstract class BaseActivity extends BillingActivity {

    /**
     * Request code passed to requestPermissions; the permission result callback receives this same
     * value.
     */
    private static final int REQUEST = 1;

    // Permissions requested at runtime
    private static final String[] PERMISSIONS = {
            android.Manifest.permission.INTERNET,
            android.Manifest.permission.RECORD_AUDIO
    };

    private static final String LOG_TAG = "BaseActivity";
    /**
     * Stays 0 until setRated stores 1; it is loaded from the "rated" preference in onCreate, and
     * isRated only tests whether it is above 0.
     */
    private int rated = 0;
    /**
     * Created in onCreate and replaced in increaseTotalCount; setRated writes through whichever
     * editor is current.
     */
    protected SharedPreferences.Editor editor;
    protected SharedPreferences prefs;
    ActionBarDrawerToggle toggle;
    protected NavigationView navigationView;
    /**
     * In-memory copy of the "recordCounter" preference, read in onCreate and written back on each
     * increment.
     */
    private int totalCount;
    private ShareActionProvider mShareActionProvider;
    private TextView overlayMessage, overlayMessage2;
    private RelativeLayout overlayMessageWrapper, overlayTemplate, overlayTemplateTarget;
    private Button overlayButton, overlayButton2, overlayButton3;
    /**
     * Root view last inflated into the template target; null until openOverlayTemplate first runs,
     * and it is not cleared when the panel closes.
     */
    private View dynamicOverlayView;

    /**
     * Handler() binds to the looper of the thread that creates the activity, the main thread, so
     * every queued overlay runnable runs on the UI thread.
     */
    protected Handler myHandler = new Handler();
    /**
     * While false, the About drawer item shows nothing.
     */
    protected boolean calibrated   = false;

    // synchronized post method

    protected synchronized void synchronizedPost(Runnable r) {
        scheduledPosts.add(r);

        executeSchuledPosts();
    }

    /**
     * True from posting the queue head until it has run and been removed, so at most one queued
     * runnable waits in the handler at a time.
     */
    private boolean executingPosts = false;

    /**
     * Does nothing when a runnable is already posted or the queue is empty; otherwise it posts one
     * handler message that runs the current head.
     */
    protected synchronized void executeSchuledPosts() {
        if (!executingPosts && scheduledPosts.size() > 0) {
            executingPosts = true;

            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The head of the list is run before it is removed, so a concurrent add lands
                    // behind it and is not skipped. The list and flag are used under the lock
                    // that synchronizedPost takes; the runnable itself runs outside it.
                    Runnable runnable;
                    synchronized (BaseActivity.this) {
                        runnable = scheduledPosts.get(0);
                    }
                    runnable.run();

                    synchronized (BaseActivity.this) {
                        // remove(Object) drops the first entry equal to the runnable, which is the
                        // head that has just run.
                        scheduledPosts.remove(runnable);

                        // The flag is cleared before the nested call so the next head can be
                        // posted. The monitor is reentrant, so calling back into the synchronized
                        // method here does not block.
                        executingPosts = false;
                        executeSchuledPosts();
                    }
                }
            });
        }
    }

    /**
     * FIFO queue for synchronizedPost, read and changed only while holding the activity's monitor.
     */
    List<Runnable> scheduledPosts = new ArrayList<>();

    @Override
    protected Handler getHandler() {
        // Hands the superclass the same handler the overlay queue uses, so its posted work also
        // runs on the UI thread.
        return myHandler;
    }

    protected boolean isRated() {
        return rated > 0;
    }

    /**
     * True only when both permissions are granted. INTERNET is granted at install on
     * runtime-permission Android versions, so in practice RECORD_AUDIO decides.
     */
    protected static boolean hasPermissions(Activity activity)
    {
        int audioRecordPermission = ActivityCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO");
        int internetPermission    = ActivityCompat.checkSelfPermission(activity, "android.permission.INTERNET");

        return internetPermission == PackageManager.PERMISSION_GRANTED &&
                audioRecordPermission == PackageManager.PERMISSION_GRANTED;
    }

    private void setShareIntent(Intent shareIntent) {
        // With no provider set, the intent is dropped without any effect.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }

    }

    /**
     * Checks if the app has permission to record audio and use the internet
     * <p/>
     * If the app does not have these permissions then the user will be prompted to grant them
     *
     * @param activity the activity requesting the permissions
     */
    public static void verifyPermissions(Activity activity) {
        // Check if we have the audio and internet permissions
        int audioRecordPermission = ActivityCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO");
        int internetPermission    = ActivityCompat.checkSelfPermission(activity, "android.permission.INTERNET");

        // If either permission is missing, both are requested; the system prompts only for those
        // not yet granted, and the answer arrives later with request code REQUEST.
        if (internetPermission != PackageManager.PERMISSION_GRANTED ||
                audioRecordPermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS,
                    REQUEST
            );
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes things in priority order: first the drawer, then the template panel, and
        // only then the default back behaviour.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (overlayTemplateVisible()) {
            // an open Save or Load panel is closed, back to the screen below it
            closeOverlayTemplateSynchronized();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain the drawer, toolbar, nav_view and overlay views that are looked
        // up below.
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Non-null here because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Ties the drawer to the toolbar's home button, which toggles the drawer and shows an open
        // or closed icon.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // getPreferences uses a file named after the concrete activity class, so each subclass
        // keeps its own counters.
        prefs = this.getPreferences(Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Both values default to 0 when the key has never been written.
        totalCount = prefs.getInt("recordCounter", 0);
        rated = prefs.getInt("rated", 0);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // This activity is the listener, so drawer selections arrive in onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);

        // UI references
        overlayMessage = (TextView) findViewById(R.id.overlayMessage);
        overlayTemplate = (RelativeLayout) findViewById(R.id.overlayTemplate);
        overlayTemplateTarget = (RelativeLayout) findViewById(R.id.overlayTemplateTarget);
        overlayMessage2 = (TextView) findViewById(R.id.overlayMessage2);
        overlayMessageWrapper = (RelativeLayout) findViewById(R.id.overlayLayoutWrapper);
        overlayButton = (Button) findViewById(R.id.overlayButton);
        overlayButton2 = (Button) findViewById(R.id.overlayButton2);
        overlayButton3 = (Button) findViewById(R.id.overlayButton3);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        toggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs the new configuration to refresh its icon and layout.
        toggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the system chooser with plain text from the share string, so the user picks the
        // app to send it with.
        if (id == R.id.nav_share) {
            // share
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.share));
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
        } else if (id == R.id.nav_privacy) {
            Uri uri = Uri.parse("https://app-developer.example/privacy");
            Intent goToMarketPrivacy = new Intent(Intent.ACTION_VIEW, uri);
            goToMarketPrivacy.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // If nothing can open the page with these flags, the same address is opened with a
            // plain view intent; a second failure is thrown to the caller.
            try {
                startActivity(goToMarketPrivacy);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app-developer.example/privacy")));
            }
        } else if (id == R.id.nav_rate) {
            rateUs();
        } else if (id == R.id.nav_about) {
            // Three steps are queued in order: show the About text, turn URLs and similar text in
            // it into links, then show a Close button.
            if (calibrated) {
                showOverlayMessage(R.string.about, R.dimen.overlay_message_small);
                // Queued behind the message, so the links are made in the About text shown and can
                // be tapped.
                synchronizedPost(new Runnable() {
                    @Override
                    public void run() {
                        Linkify.addLinks(overlayMessage, Linkify.ALL);
                    }
                });
                showOverlayButton(R.string.close, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // the controls of the screen About was opened over come back
                        showControls();
                    }
                });
            }
        } else if (id == R.id.nav_purchase_ad_free) {
            // Each purchase item starts a purchase only when that SKU is not already owned;
            // otherwise it only closes the drawer.
            if (! Billings.hasSku(Billings.Sku.adFree))
                purchaseItem(Billings.Sku.adFree);
        } else if (id == R.id.nav_purchase_long_records) {
            if (! Billings.hasSku(Billings.Sku.longRecords))
                purchaseItem(Billings.Sku.longRecords);
        } else if (id == R.id.nav_load) {
            loadOverlay();
        } else if (id == R.id.nav_purchase_premium) {
            if (! Billings.hasSku(Billings.Sku.premium))
                purchaseItem(Billings.Sku.premium);
        } else if (id == R.id.nav_purchase_save) {
            if (! Billings.hasSku(Billings.Sku.save))
                purchaseItem(Billings.Sku.save);
        }

        // Runs for every item, matched or not, and returning true marks the selection as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the superclass handling applies; the item id is not used here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the Load drawer item is chosen.
     */
    protected abstract void loadOverlay();

    /**
     * Called by the About overlay's Close button; that listener does nothing else.
     */
    protected abstract void showControls();

    /**
     * Runs directly rather than through the queue, so it must be called on the UI thread.
     * Inflating with attachToRoot false returns the layout's own root, which is then added and
     * kept for closeOverlayTemplate. A second call without closing adds another view, and only the
     * latest one is tracked.
     */
    protected void openOverlayTemplate(int layout) {
        overlayTemplate.setVisibility(View.VISIBLE);
        overlayTemplateTarget = (RelativeLayout) findViewById(R.id.overlayTemplateTarget);
        dynamicOverlayView = getLayoutInflater().inflate(layout, overlayTemplateTarget, false);
        overlayTemplateTarget.addView(dynamicOverlayView);
    }

    protected boolean overlayTemplateVisible() {
        // Reads the panel's current visibility, so template changes still waiting in the queue are
        // not reflected.
        return overlayTemplate.getVisibility() == View.VISIBLE;
    }

    protected void closeOverlayTemplate() {
        // Before any template has been inflated this does nothing. Afterwards it hides the panel,
        // and removing a view that is no longer a child has no effect.
        if (dynamicOverlayView != null) {
            overlayTemplate.setVisibility(View.GONE);
            overlayTemplateTarget.removeView(dynamicOverlayView);
        }
    }

    /**
     * Queued so the close happens after any overlay changes already waiting, as when back is
     * pressed.
     */
    protected void closeOverlayTemplateSynchronized() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                closeOverlayTemplate();
            }
        });
    }

    /**
     * Hides every overlay element, including the subclass's seek bar, but leaves the template
     * panel alone.
     */
    protected void hideOverlay() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                hideDetectionLevelSeekBar();
                overlayMessage.setVisibility(View.GONE);
                overlayMessage2.setVisibility(View.GONE);
                overlayButton.setVisibility(View.GONE);
                overlayButton2.setVisibility(View.GONE);
                overlayButton3.setVisibility(View.GONE);
                overlayMessageWrapper.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Each of these three hides a single button and leaves the wrapper and the messages visible.
     */
    protected void hideOverlayButton() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton.setVisibility(View.GONE);
            }
        });
    }

    protected void hideOverlayButton2() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton2.setVisibility(View.GONE);
            }
        });
    }

    protected void hideOverlayButton3() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton3.setVisibility(View.GONE);
            }
        });
    }

    protected abstract void hideDetectionLevelSeekBar();

    protected void hideOverlayMessage() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage.setVisibility(View.GONE);
            }
        });
    }

    protected void hideOverlayMessage2() {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage2.setVisibility(View.GONE);
            }
        });
    }

    protected boolean isOverlayVisible() {
        // Reads the wrapper right away, so a queued show or hide that has not run yet is not seen.
        return overlayMessageWrapper.getVisibility() == View.VISIBLE;
    }

    /**
     * The wrapper is made visible too, so the button shows even after hideOverlay. The listener
     * replaces any earlier one on this button.
     */
    protected void showOverlayButton(final int textId, final View.OnClickListener listener) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton.setText(textId);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton.setVisibility(View.VISIBLE);
                overlayButton.setOnClickListener(listener);
            }
        });
    }

    /**
     * Same as the text-resource overload, but takes a ready string.
     */
    protected void showOverlayButton(final String text, final View.OnClickListener listener) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton.setText(text);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton.setVisibility(View.VISIBLE);
                overlayButton.setOnClickListener(listener);
            }
        });
    }

    /**
     * The second and third buttons follow the same pattern as the first, each with its own text
     * and listener.
     */
    protected void showOverlayButton2(final int textId, final View.OnClickListener listener) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton2.setText(textId);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton2.setVisibility(View.VISIBLE);
                overlayButton2.setOnClickListener(listener);
            }
        });
    }

    protected void showOverlayButton2(final String text, final View.OnClickListener listener) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton2.setText(text);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton2.setVisibility(View.VISIBLE);
                overlayButton2.setOnClickListener(listener);
            }
        });
    }

    protected void showOverlayButton3(final int textId, final View.OnClickListener listener) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton3.setText(textId);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton3.setVisibility(View.VISIBLE);
                overlayButton3.setOnClickListener(listener);
            }
        });
    }

    protected void showOverlayButton3(final String text, final View.OnClickListener listener) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayButton3.setText(text);
                overlayMessageWrapper.setVisibility(View.VISIBLE);
                overlayButton3.setVisibility(View.VISIBLE);
                overlayButton3.setOnClickListener(listener);
            }
        });
    }

    /**
     * Uses the default overlay text size.
     */
    protected void showOverlayMessage(final int textId) {
        showOverlayMessage(textId, R.dimen.overlay_message_default);
    }

    /**
     * getDimensionPixelSize resolves the dimension to whole pixels, so the size is set in
     * COMPLEX_UNIT_PX to avoid scaling it a second time.
     */
    protected void showOverlayMessage(final int textId, final int textSize) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage.setText(textId);
                overlayMessage.setVisibility(View.VISIBLE);
                overlayMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(textSize));
                overlayMessageWrapper.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void showOverlayMessage2(final int textId) {
        showOverlayMessage2(textId, R.dimen.overlay_message_default);
    }

    /**
     * Unlike showOverlayMessage, this leaves the wrapper's visibility as it is.
     */
    protected void showOverlayMessage2(final int textId, final int textSize) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage2.setText(textId);
                overlayMessage2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(textSize));
                overlayMessage2.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void showOverlayMessage2(final String text) {
        showOverlayMessage2(text, R.dimen.overlay_message_default);
    }

    /**
     * Same as the resource overload, but takes a ready string.
     */
    protected void showOverlayMessage2(final String text, final int textSize) {
        synchronizedPost(new Runnable() {
            @Override
            public void run() {
                overlayMessage2.setText(text);
                overlayMessage2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(textSize));
                overlayMessage2.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The app is marked as rated before the store opens, so it counts even if the user leaves
     * without rating. When no app handles market: URIs, the store's web page for this package is
     * opened instead.
     */
    public void rateUs() {
        setRated();

        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
    }

    @Override
    protected abstract void refreshBillings();

    /**
     * commit writes synchronously on the calling thread, and its boolean result is not used.
     */
    protected void setRated() {
        rated = 1;
        editor.putInt("rated", rated);
        editor.commit();
    }

    /**
     * Reloads the preferences and a fresh editor, increments the in-memory count, and stores it;
     * for example, a count of 4 becomes 5 under "recordCounter".
     */
    protected void increaseTotalCount() {
        prefs = this.getPreferences(Context.MODE_PRIVATE);
        editor = prefs.edit();
        totalCount++;
        editor.putInt("recordCounter", totalCount);
        editor.commit();
    }

    /**
     * Returns the in-memory count, which matches the stored value after each increment.
     */
    public int getTotalCount() {
        return totalCount;
    }

    @Override
    protected void toast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

}

/*
 * Abstract base for the station screens. onCreate asks the subclass for its layout, makes
 * R.id.toolbar the action bar with an up arrow when isParentReachable allows it, and posts
 * onDelayedAdLoad two seconds later; onDestroy cancels that post. Up presses return to
 * MainActivity, and onPostCreate always reports that there are no toolbar colours.
 */
package com.mivorio.dev241078.app226678;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every station screen: it sets the screen's layout, makes its toolbar the action bar with
 * up navigation to the station list, and asks for the ads a moment after the screen is created.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_DELAY = 2000;

    /**
     * A screen can go up to the station list when it is one of the stations listed there and its
     * intent does not carry the given key set to true.
     */
    public static class ParentChecker {
        /**
         * A missing intent counts as not hiding, and the screen's simple class name must also
         * appear in its own getParentClassNamesArray.
         */
        public boolean isReachable(MivorioActivity activity, String hideKey) {
            Intent intent = activity.getIntent();
            return (intent == null || !intent.getBooleanExtra(hideKey, false))
                    && Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
        }
    }

    /**
     * Created with the activity on the main thread, so the delayed ad load runs there.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Read once in onCreate to decide whether the up arrow shows.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Sets the screen's layout; called from onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            // The layout set just above must contain R.id.toolbar, which is why setContentView()
            // runs first.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // The delay counts from creation, not from when the screen is shown.
        adHandler.postDelayed(delayedAdLoad, AD_DELAY);
    }

    /**
     * No picture gives the toolbar a swatch here, so the screen is told to keep its theme colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and onStart, so subclasses get -1, -1 once the views exist.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        // Removing the post keeps onDelayedAdLoad from running on a destroyed screen when the
        // screen closes within two seconds.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    public void onDelayedAdLoad() {
    }

    /**
     * swatchColor and textColor are -1 when there is no colour to apply.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Shows a message dialog that its OK button closes; cancelable says whether back closes it too.
     */
    protected void createAlertDialog(String title, String message, boolean cancelable) {
        // A null OK listener still closes the dialog, since AlertDialog buttons dismiss it by
        // default.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * The screens inflate their own menu first; hideMenu keeps the menu from showing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // Returning false keeps the menu hidden; otherwise the Activity default decides.
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // CLEAR_TOP removes the screens above an existing MainActivity instead of stacking a
            // new list on top, and finish() drops this screen in any case.
            Intent up = new Intent(this, MainActivity.class);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

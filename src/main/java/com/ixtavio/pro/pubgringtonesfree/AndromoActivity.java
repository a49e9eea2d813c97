/*
 * Base activity for the app's screens. onCreate calls the abstract setContentView() hook first, so
 * the layout exists before the toolbar is looked up, then installs that toolbar as the action bar
 * when isToolbarEnabled() allows and one is found. The up arrow appears only when
 * isParentReachable() says so, and pressing it starts the first class named by
 * getParentClassNamesArray(). onPostCreate hands the resolved primary colour to
 * onToolbarSwatchReady and then calls onDelayedAdLoad, so subclasses colour their views and load
 * ads after the layout is complete. The other hooks return defaults that subclasses override.
 */
package com.ixtavio.pro.pubgringtonesfree;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: it lays out the screen through the setContentView() hook, sets up the
 * toolbar and its up button, which returns to the parent that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent can be reached: its class is in the app. */
    public static class ParentChecker {
        /**
         * Reachable only when the array is non-empty and its first name loads as a class. An empty
         * array gives false with no lookup, and a name that fails to load is caught and also gives
         * false. Class.forName never returns null, so the null test always passes once loading
         * succeeds, and only the first entry is ever checked.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            try {
                return parents.length > 0 && Class.forName(parents[0]) != null;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    protected abstract void setContentView();

    /**
     * The default is no parents. onOptionsItemSelected reads element 0, so a subclass whose
     * isParentReachable() can be true must return at least one name here.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * False keeps the up arrow hidden in onCreate and lets the home item fall through to the
     * framework in onOptionsItemSelected.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return null;
    }

    protected String getActivityTitleForAnalytics() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById can find the toolbar.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without an R.id.toolbar view skips the whole setup, and getSupportActionBar()
        // is called only after setSupportActionBar, so it is not null here.
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1: the screen takes its icon colour from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Runs after the colour callback, once onCreate and state restore are done.
        onDelayedAdLoad();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Called once the screen is laid out, for its ad layout. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colours, for the screen to colour its own views to match. */
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
    }

    /**
     * Subclasses pass their own inflater and a share flag; this default defers to the framework's
     * onCreateOptionsMenu(menu).
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showShare) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and removes the
            // screens above it instead of stacking a new copy; finish() then drops this screen
            // too.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

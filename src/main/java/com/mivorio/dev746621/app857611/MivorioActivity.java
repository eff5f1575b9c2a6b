/*
 * onCreate runs the subclass's setContentView() hook. It then installs the toolbar as the action
 * bar when the subclass enables it and the layout has one, and queues onDelayedAdLoad on a
 * handler. onPostCreate reports the toolbar colours through onToolbarSwatchReady, or -1 for both
 * when no toolbar is in use, and onDestroy drops the queued ad load. Subclasses steer all this by
 * overriding the boolean and name hooks, which default to off or empty.
 */
package com.mivorio.dev746621.app857611;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The screens' base: it lays the screen out through the setContentView() hook, sets up the
 * toolbar, hands the screen the toolbar's colours once the screen has built its views, and asks
 * for the ads a while after start-up.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 2000;

    /** Decides the Up button: a parent screen of the list is installed. */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            // The cast means this works only for MivorioActivity screens; any other activity
            // throws ClassCastException.
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                // resolveActivity returns null when no installed component matches the class name,
                // so the first name that resolves makes the parent reachable; an empty list gives
                // false.
                if (activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, name), 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Created while the activity is built on the main thread, so it posts to the main looper.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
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

    /** The toolbar's background and title colours; -1 where there is none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called once, a while after start-up. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, or findViewById finds nothing.
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && (toolbar != null)) {
            setSupportActionBar(toolbar);
            // getSupportActionBar is non-null here because setSupportActionBar has just installed
            // the toolbar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Every onCreate queues the load, so a recreated screen asks again 2 s after its own
        // start.
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && (toolbar != null)) {
            // This runs after the subclass's onCreate, so the views built there can take the
            // colours.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                    ThemeUtils.getTextColor(toolbar.getContext()));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending load keeps it from running on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
        // Both the action bar title and the activity title are set, so the title shows even when
        // there is no toolbar.
        setTitle(titleRes);
    }

    /** The screens add their own items; the flag would ask for the base's, of which there are none. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
        // The inflater and the flag are ignored; only the framework's default result is returned.
        return super.onCreateOptionsMenu(menu);
    }
}

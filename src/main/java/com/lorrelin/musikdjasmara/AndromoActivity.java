package com.lorrelin.musikdjasmara;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's content view and title, applies the
 * theme's colours and attaches ads when the screen supports them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Whether ads were checked for a screen class, and the answer.
     */
    static class AdState {
        boolean checked;
        boolean supported;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setActivityContentView();
        setTitle( getActivityTitle() );
        // -1 keeps the layout's background and takes the text colour from the theme.
        applyColors( -1, -1 );
        if ( isAdSupported() ) {
            refreshAds();
        }
    }

    /**
     * The common end of onCreateOptionsMenu, after the screen has added its items.
     */
    protected boolean createOptionsMenu( MenuInflater inflater, Menu menu ) {
        return super.onCreateOptionsMenu( menu );
    }

    public void refreshAds() {
    }

    protected abstract void applyColors( int backgroundColor, int textColor );

    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdSupported();

    protected abstract void setActivityContentView();
}

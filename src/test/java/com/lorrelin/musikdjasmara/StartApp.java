/*
 * Opens the app's launcher screen the way a launcher would and prints a text reading of it. It
 * makes no assertions, so it fails only when a lookup, cast or file write throws. The launch
 * intent is resolved first, and the resolved name supplies both the intent's target and the
 * activity class to build. After host.run() the decor view is measured and laid out again before
 * rows are read and the window is drawn.
 */
package com.lorrelin.musikdjasmara;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as the launcher does: resolves the MAIN/LAUNCHER
 * activity, opens it, prints what the screen shows and saves a picture of its window to
 * target/screen.png. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
@Config( qualifiers = "w360dp-h640dp" )
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // setPackage limits resolution to this app, so only its own MAIN/LAUNCHER activity can be
        // picked.
        Intent launch = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( host.app.getPackageName() );
        ResolveInfo info = host.app.getPackageManager().resolveActivity( launch, 0 );
        launch.setClassName( info.activityInfo.packageName, info.activityInfo.name );
        // asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> type = Class.forName( info.activityInfo.name ).asSubclass( Activity.class );
        Activity activity = Robolectric.buildActivity( type, launch ).setup().get();
        host.run();

        System.out.println( "Screen: " + info.activityInfo.name );
        // Assumes the screen is an AppCompatActivity with a support action bar; otherwise the cast
        // or getTitle throws.
        System.out.println( "Toolbar: " + ( (AppCompatActivity)activity ).getSupportActionBar().getTitle() );
        View window = activity.getWindow().getDecorView();
        // EXACTLY at the window's current size, followed by layout, makes the list bind its rows
        // before its children are read.
        window.measure( View.MeasureSpec.makeMeasureSpec( window.getWidth(), View.MeasureSpec.EXACTLY ),
                View.MeasureSpec.makeMeasureSpec( window.getHeight(), View.MeasureSpec.EXACTLY ));
        window.layout( 0, 0, window.getWidth(), window.getHeight() );
        RecyclerView list = activity.findViewById( R.id.recycler );
        // Only rows laid out inside the window are children, so rows below it are not printed, and
        // each row is assumed to be a TextView.
        for ( int i = 0; i < list.getChildCount(); i++ )
            System.out.println( "Row " + i + ": " + ( (TextView)list.getChildAt( i )).getText() );
        System.out.println( "Now playing: " + ( (TextView)activity.findViewById( R.id.track_title )).getText()
                + "  " + ( (TextView)activity.findViewById( R.id.time_current )).getText()
                + " / " + ( (TextView)activity.findViewById( R.id.time_total )).getText() );
        int[] buttons = { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat };
        StringBuilder controls = new StringBuilder( "Controls:" );
        for ( int id : buttons ) {
            View button = activity.findViewById( id );
            // Only visible controls are listed, so whether play or pause appears shows the
            // playback state.
            if ( button.getVisibility() == View.VISIBLE )
                controls.append( ' ' ).append( button.getContentDescription() );
        }
        System.out.println( controls );

        // NATIVE graphics mode makes draw produce real pixels. Drawing at full size with quality
        // 100 gives a lossless PNG.
        Bitmap picture = Bitmap.createBitmap( window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888 );
        window.draw( new Canvas( picture ));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist there.
        try ( FileOutputStream out = new FileOutputStream( "target/screen.png" )) {
            picture.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
        System.out.println( "Picture: target/screen.png (" + window.getWidth() + "x" + window.getHeight() + ")" );
    }
}

/*
 * Starts the audio screen under Robolectric with the app's services hosted. It checks what the
 * screen first shows: four rows titled from the sample tracks, the bar title, the play control and
 * the empty track title.
 */
package com.lorrelin.musikdjasmara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith( RobolectricTestRunner.class )
public class Audio605213Test {

    @Test
    public void opensWithTheSampleTracksAndTheControls() {
        // AppHost is created before the activity, so shared state is cleared and the services can
        // be bound by the time the screen binds them.
        AppHost host = new AppHost();
        ActivityController<Audio605213> controller = Robolectric.buildActivity( Audio605213.class ).setup();
        // Delivers the services the screen started while opening, so the playlist is loaded before
        // the checks.
        host.run();
        Audio605213 activity = controller.get();
        RecyclerView list = activity.findViewById( R.id.recycler );
        // Robolectric does no layout here on its own, so the list is measured and laid out at 480
        // by 800 to make it create its child rows.
        list.measure( View.MeasureSpec.makeMeasureSpec( 480, View.MeasureSpec.EXACTLY ), View.MeasureSpec.makeMeasureSpec( 800, View.MeasureSpec.EXACTLY ));
        list.layout( 0, 0, 480, 800 );
        assertEquals( 4, list.getAdapter().getItemCount() );
        assertEquals( "Tone A", ( (TextView)list.getChildAt( 0 )).getText().toString() );
        assertEquals( "Live radio", ( (TextView)list.getChildAt( 3 )).getText().toString() );
        assertEquals( "Music", activity.getSupportActionBar().getTitle().toString() );
        assertEquals( View.VISIBLE, activity.findViewById( R.id.play ).getVisibility() );
        assertEquals( "No track", ( (TextView)activity.findViewById( R.id.track_title )).getText().toString() );
    }
}

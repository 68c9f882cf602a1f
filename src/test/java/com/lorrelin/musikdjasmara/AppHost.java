package com.lorrelin.musikdjasmara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does for the app what Android does on a device and Robolectric leaves to the test: runs each
 * service the app starts (one instance a class, destroyed once an IntentService stops itself),
 * lets the screen bind AudioService and AudioCacheService, and idles the main looper and the
 * services' worker threads until the app is quiet.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    // Robolectric lists bound intents among the started ones; the system would not start them.
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    AppHost() {
        // Each test is a new process: nothing registered by the last one is left.
        clearStatic( LocalBroadcastManager.class, "mInstance" );
        clearStatic( AudioCacheService.class, "cacheMaps" );
        Audio605213_PlaylistManager.setCurrentPlaylist( null );
        bindable( new Intent( app, AudioCacheService.class ));
        bindable( new Intent( AudioService.ACTION_START, null, app, AudioService.class ));
        Intent playerIntent = new Intent( app, AudioService.class );
        shadowOf( app ).setComponentNameAndServiceForBindService( playerIntent.getComponent(), service( AudioService.class ).onBind( playerIntent ));
    }

    private static void clearStatic( Class<?> type, String name ) {
        try {
            Field field = type.getDeclaredField( name );
            field.setAccessible( true );
            field.set( null, null );
        }
        catch ( ReflectiveOperationException e ) {
            throw new AssertionError( e );
        }
    }

    private void bindable( Intent intent ) {
        bindIntents.add( intent );
        Service service = service( intent.getComponent().getClassName() );
        shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( intent, intent.getComponent(), service.onBind( intent ));
    }

    private Service service( String className ) {
        try {
            return service( Class.forName( className ).asSubclass( Service.class ));
        }
        catch ( ClassNotFoundException e ) {
            throw new AssertionError( e );
        }
    }

    @SuppressWarnings( "unchecked" )
    <T extends Service> T service( Class<T> type ) {
        Service service = services.get( type );
        if ( service == null ) {
            service = Robolectric.buildService( type ).create().get();
            services.put( type, service );
        }
        return (T)service;
    }

    /**
     * Delivers every started service intent, and what those start in turn, until none is left.
     */
    void run() {
        for ( int i = 0; i < 200; i++ ) {
            shadowOf( Looper.getMainLooper() ).idle();
            Intent intent = shadowOf( app ).getNextStartedService();
            if ( intent == null )
                return;
            if ( !isBindIntent( intent ))
                start( intent );
        }
        throw new AssertionError( "the app kept starting services" );
    }

    private boolean isBindIntent( Intent intent ) {
        for ( Intent bindIntent : bindIntents ) {
            if ( bindIntent.filterEquals( intent ))
                return true;
        }
        return false;
    }

    /**
     * Hands one intent to its service, as the system does, and waits for an IntentService's job.
     */
    void start( Intent intent ) {
        Service service = service( intent.getComponent().getClassName() );
        service.onStartCommand( intent, 0, ++startId );
        if ( service instanceof IntentService ) {
            idleWorker( (IntentService)service );
            if ( shadowOf( service ).isStoppedBySelf() ) {
                service.onDestroy();
                services.remove( service.getClass() );
            }
        }
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /**
     * Waits until the IntentService's worker thread has handled everything queued so far.
     */
    static void idleWorker( IntentService service ) {
        try {
            Field field = IntentService.class.getDeclaredField( "mServiceLooper" );
            field.setAccessible( true );
            shadowOf( (Looper)field.get( service )).idle();
        }
        catch ( ReflectiveOperationException e ) {
            throw new AssertionError( e );
        }
    }
}

/*
 * Keeps the JavaFX application running while registered Trackable objects are active, even after
 * the primary stage is closed. Construction makes a close request hide the stage instead of
 * exiting, and each scheduling turns implicit exit off; a no-op task runs every 500 ms on the
 * given executor. When the last Trackable stops, the service is cancelled on the FX thread.
 * Cancelling restores implicit exit and default close handling, and exits if the stage was closed
 * in the meantime.
 */
package com.garvozo.ignition.launcher.common.service;

import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.util.Duration;

public class ContinuityService<T extends ContinuityService.Trackable>
        extends SimpleScheduledService<Void> {

    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build( ContinuityService.class );

    private final AtomicBoolean primaryStageClosed = new AtomicBoolean( false );

    private final List<T> trackableObjects = new ArrayList<>( 3 );

    public ContinuityService( ExecutorService service ) {

        super( () -> null );
        Stage primary = BaseLauncherApplication.getStage();
        // Starts true when the stage is already hidden, so a later cancel exits the platform at
        // once.
        primaryStageClosed.set( !primary.isShowing() );

        setPeriod( Duration.millis( 500 ) );
        setExecutor( service );
        setRestartOnFailure( true );
        setOnScheduled( ( event ) -> Platform.setImplicitExit( false ) );
        primary.setOnCloseRequest( ( event ) -> {
            LOGGER.tracef( "Primary JavaFX stage closed. keeping JVM alive.." );
            primaryStageClosed.set( true );
            primary.hide();
            event.consume();
        } );
        setOnCancelled( ( event ) -> {
            LOGGER.tracef( "Cancelled. Setting implicit exit.." );
            Platform.setImplicitExit( true );
            primary.setOnCloseRequest( null );
            if ( primaryStageClosed.get() ) {
                Platform.exit();
            }
        } );
    }

    public void register( T trackable ) {
        LOGGER.tracef( "Registering new trackable %s", trackable.getClass().getSimpleName() );
        trackableObjects.add( trackable );
        // Hands the trackable a callback that unregisters it, so it removes itself when it stops
        // tracking.
        trackable.onStopTracking( () -> unregister( trackable ) );
    }

    private void unregister( T trackable ) {
        trackableObjects.remove( trackable );
        // Cancelling only once the list is empty keeps the application alive until every
        // registered object has stopped.
        if ( trackableObjects.isEmpty() ) {
            LOGGER.tracef( "No more Trackable objects. Cancelling continuity service" );
            Platform.runLater( this::cancel );
        }
    }

    @Override
    public void cancelled() {
        // Empties the list whenever the service is cancelled, whatever triggered it.
        trackableObjects.clear();
    }

    @FunctionalInterface
    public interface Trackable {
        void onStopTracking( Runnable stopCallback );
    }

}

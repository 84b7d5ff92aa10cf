package com.garvozo.ignition.gateway;

import com.garvozo.ignition.common.script.ExternalScriptModule;
import com.garvozo.ignition.common.script.ExternalScriptsChangedEvent;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the third-party script modules folder (user-lib/pylib) and its sub-folders. About two
 * seconds after the last change of a burst, the gateway zips the folder again, tells clients and
 * designers that the script modules changed, drops its own loaded third-party modules and posts an
 * {@link ExternalScriptsChangedEvent}. The watcher ends when interrupted or when no watched folder
 * is left.
 */
class ThirdPartyScriptModulesChangeListener implements Runnable {

    private static final long QUIET_PERIOD_MS = 2000;
    /**
     * Notifications go to the client and designer scopes.
     */
    private static final int CLIENT_AND_DESIGNER_SCOPE = 6;

    private final LoggerEx log = LoggerEx.newBuilder().build(ThirdPartyScriptModulesChangeListener.class);
    private final IgnitionGateway gateway;
    private final WatchService watcher;
    private final Timer countdown;
    private final Map<WatchKey, Path> keys = new HashMap<>();
    private TimerTask broadcast;

    /**
     * @param gateway the gateway whose third-party script modules are in the folder
     * @param dir     the folder to watch
     * @throws IOException if the folder cannot be watched
     */
    ThirdPartyScriptModulesChangeListener(IgnitionGateway gateway, Path dir) throws IOException {
        this.gateway = gateway;
        this.watcher = FileSystems.getDefault().newWatchService();
        this.countdown = new Timer("PyFile_ChangeNotifier", true);
        registerAll(dir);
    }

    private void registerAll(Path start) throws IOException {
        Files.walkFileTree(start, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                register(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void register(Path dir) throws IOException {
        WatchKey key = dir.register(watcher,
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE,
            StandardWatchEventKinds.ENTRY_MODIFY);
        keys.put(key, dir);
    }

    @Override
    public void run() {
        try {
            while (true) {
                WatchKey key;
                try {
                    key = watcher.take();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }

                Path dir = keys.get(key);
                if (dir == null) {
                    continue;
                }

                for (WatchEvent<?> event : key.pollEvents()) {
                    if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }

                    Path child = dir.resolve((Path) event.context());
                    if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE
                        && Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                        try {
                            registerAll(child);
                        } catch (IOException e) {
                            log.warnf("Unable to watch new script folder %s", child, e);
                        }
                    }
                    scheduleBroadcast();
                }

                if (!key.reset()) {
                    keys.remove(key);
                    if (keys.isEmpty()) {
                        return;
                    }
                }
            }
        } finally {
            countdown.cancel();
            try {
                watcher.close();
            } catch (IOException ignored) {
                // the watcher is being dropped
            }
        }
    }

    /**
     * Each change restarts the quiet period, so a burst of changes gives one update.
     */
    private synchronized void scheduleBroadcast() {
        if (broadcast != null) {
            broadcast.cancel();
        }
        broadcast = new TimerTask() {
            @Override
            public void run() {
                try {
                    gateway.zipThirdPartyScriptModulesAndCalcHash();
                    gateway.getGatewaySessionManager().sendNotification(
                        CLIENT_AND_DESIGNER_SCOPE, "", ExternalScriptModule.CHANGE_MESSAGE);
                    gateway.getScriptManager().clearThirdPartyModules();
                    gateway.getEventBus().post(new ExternalScriptsChangedEvent());
                } catch (Exception e) {
                    log.error("Error updating third-party script modules.", e);
                }
            }
        };
        countdown.schedule(broadcast, QUIET_PERIOD_MS);
    }
}

package com.garvozo.ignition.client.launch.splash;

/**
 * Provides a Client Bootstrap instance with its splash panel. By default a {@link DefaultSplashPanelFactory}
 * is used; set a factory that returns your own {@link SplashPanel} implementation to replace it.
 *
 * To use, set the shared factory on launch:
 *   <code>
 *       SplashPanelFactory.setFactory(factory);
 *   </code>
 */
public abstract class SplashPanelFactory {

    /**
     * The shared factory defaults to the built-in panel. setFactory must run before getShared is
     * used for the new factory to take effect, and passing null is not checked here.
     */
    private static SplashPanelFactory factory = new DefaultSplashPanelFactory();

    public static SplashPanelFactory getShared() {
        return factory;
    }

    public static void setFactory(SplashPanelFactory newFactory) {
        factory = newFactory;
    }

    public abstract SplashPanel createSplashPanel();

    private static class DefaultSplashPanelFactory extends SplashPanelFactory {
        @Override
        public SplashPanel createSplashPanel() {
            return new DefaultSplashPanel();
        }
    }

}

/*
 * Starts the server stand-ins on loopback ports, once per class loader, and points the app's
 * settings (system properties) at them: the config server, the app's own server and Google Cloud
 * Speech. Used by the start and by the tests.
 */
package standin;

import java.io.File;

public final class StandIns {
    public static ConfigServer config;
    public static AppServer app;
    public static SpeechServer speech;

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        if (app != null) return;
        File build = new File("target");
        config = new ConfigServer(new File("stubs/server/standin/config_server.json"));
        app = new AppServer(new File(build, "app-server"));
        speech = new SpeechServer(app, new File(build, "speech-key.p12"), new File(build, "speech-server"));
        System.setProperty("config.server.url", config.url());
        System.setProperty("api.server.url", app.url());
        System.setProperty("speech.endpoint", speech.endpoint());
    }
}

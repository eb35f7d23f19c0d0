package com.zallevio.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README): runs the app from its launcher under Robolectric, its host, and prints each screen.
 * -Dstart.seed=FILE seeds the profile and starts the server stand-in; -Dstart.script="tap:..;type:ID=..;back"
 * walks the app through those steps. Not one of the tests: surefire leaves it out unless -Dtest=Start names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        String seed = System.getProperty("start.seed", "");
        try {
            if (!seed.isEmpty()) {
                host.startServer();
                host.seed(new File(seed));
            }
            // install steps at the script's head: programs that are on the device before the app starts
            String script = System.getProperty("start.script", ""), head = script.replaceFirst("^((\\s*install:[^;]*;)*).*", "$1");
            host.run(head);
            host.launch();
            host.run(script.substring(head.length()));
        } finally {
            host.stopServer();
        }
    }
}

/*
 * Part of the phone stand-in: the Robolectric session in which Phone runs the app. Not a test: it
 * asserts nothing, and surefire's name patterns leave it out.
 */
package com.melrarex.phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneContextImpl.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSession {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("phone.steps", "");
        List<String> steps = file.isEmpty() ? Arrays.asList("wait 6", "tap Start Music", "shot main")
                : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        final java.io.PrintStream err = System.err;
        // Robolectric reports every broadcast on stderr; a person reading the run needs none of it
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                line.append((char) b);
                if (b == '\n') {
                    if (!line.toString().startsWith("Intent = "))
                        err.print(line);
                    line.setLength(0);
                }
            }
        }, true));
        System.out.println("> launch");
        Device.boot(System.out);
        Device.step("wait 1");
        for (String step : steps)
            Device.step(step);
    }
}

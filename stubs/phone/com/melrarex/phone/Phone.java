/*
 * The phone stand-in's entry point (see README: the start command). It boots the app under
 * Robolectric through PhoneSession and acts out a steps file, one step a line (README lists them);
 * without a file it launches the app, leaves the first-run demo and takes the screenshot "main".
 */
package com.melrarex.phone;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Phone {

    private Phone() {
    }

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty())
            System.setProperty("phone.steps", args[0]);
        Result result = new JUnitCore().run(PhoneSession.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

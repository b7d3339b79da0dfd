/*
 * Defines two public string constants, each equal to its own camel-case name.
 */
package com.drasano.goodevil.utils.notification;

public class SWNotificationPreferences
{
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}

/*
 * Action names for local broadcasts that report how push registration is progressing.
 */
package kr.selvotia.livetv;

public class QuickstartPreferences {

    public static final String REGISTRATION_READY = "registrationReady";
    public static final String REGISTRATION_GENERATING = "registrationGenerating";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}

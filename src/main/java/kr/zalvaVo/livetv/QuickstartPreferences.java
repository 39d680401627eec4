package kr.zalvaVo.livetv;

public class QuickstartPreferences {

    public static final String REGISTRATION_READY = "registrationReady";
    /**
     * Broadcast before the token request starts.
     */
    public static final String REGISTRATION_GENERATING = "registrationGenerating";
    /**
     * 등록이 끝났을 때의 entry intent called action name
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}

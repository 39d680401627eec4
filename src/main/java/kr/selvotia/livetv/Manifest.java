package kr.selvotia.livetv;

/**
 * The permission name must equal the applicationId plus ".permission.C2D_MESSAGE", as declared in
 * the manifest.
 */
public final class Manifest {
    public static final class permission {
        /**
         * <permission android:name="${applicationId}.permission.C2D_MESSAGE" android:protectionLevel="signature"></permission>
         Creates a protection that prevents other applications from registering and receiving the
         application's messages. The permission name must be
         "applicationPackageName.permission.C2D_MESSAGE"
         */
        public static final String C2D_MESSAGE="kr.selvotia.livetv.permission.C2D_MESSAGE";
    }
}

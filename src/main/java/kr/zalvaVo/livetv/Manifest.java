/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package kr.zalvaVo.livetv;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="kr.cwlivetv.livetv.permission.C2D_MESSAGE";
    }
}

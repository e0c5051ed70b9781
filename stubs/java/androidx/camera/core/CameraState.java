// Stand-in for CameraX's CameraState (androidx.camera is AARs, not on a Maven class path; the camera is
// StandInCamera, whose picture comes from an image file).
package androidx.camera.core;

public final class CameraState {
    public static final int ERROR_MAX_CAMERAS_IN_USE = 1;
    public static final int ERROR_CAMERA_IN_USE = 2;
    public static final int ERROR_OTHER_RECOVERABLE_ERROR = 3;
    public static final int ERROR_STREAM_CONFIG = 4;
    public static final int ERROR_CAMERA_DISABLED = 5;
    public static final int ERROR_CAMERA_FATAL_ERROR = 6;
    public static final int ERROR_DO_NOT_DISTURB_MODE_ENABLED = 7;

    public enum Type { PENDING_OPEN, OPENING, OPEN, CLOSING, CLOSED }

    public enum ErrorType { RECOVERABLE, CRITICAL }

    private final Type type;
    private final StateError error;

    private CameraState(Type type, StateError error) {
        this.type = type;
        this.error = error;
    }

    public static CameraState create(Type type) {
        return new CameraState(type, null);
    }

    public static CameraState create(Type type, StateError error) {
        return new CameraState(type, error);
    }

    public Type getType() {
        return type;
    }

    /** Null when the camera has no error. */
    public StateError getError() {
        return error;
    }

    public static final class StateError {
        private final int code;
        private final ErrorType type;

        private StateError(int code, ErrorType type) {
            this.code = code;
            this.type = type;
        }

        /** The error type follows from the code, as in CameraX: disabled, fatal and do-not-disturb are critical. */
        public static StateError create(int code) {
            boolean critical = code == ERROR_CAMERA_DISABLED || code == ERROR_CAMERA_FATAL_ERROR
                    || code == ERROR_DO_NOT_DISTURB_MODE_ENABLED;
            return new StateError(code, critical ? ErrorType.CRITICAL : ErrorType.RECOVERABLE);
        }

        public int getCode() {
            return code;
        }

        public ErrorType getType() {
            return type;
        }
    }
}

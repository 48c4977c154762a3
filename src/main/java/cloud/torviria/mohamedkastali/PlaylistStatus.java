package cloud.torviria.mohamedkastali;

/** Step a playlist manager is at, kept in its preferences under "STATUS" and sent with its broadcasts. */
public enum PlaylistStatus {
    /**
     * Loading and expanding each have an error and a cancelled state; saving has only an error
     * state.
     */
    UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, ERROR_EXPANDING,
    ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING, EXPANDED, SAVED
}

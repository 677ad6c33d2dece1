package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * Status of a playlist service's load, expansion or save, stored by name in its preferences and
 * sent with its broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}

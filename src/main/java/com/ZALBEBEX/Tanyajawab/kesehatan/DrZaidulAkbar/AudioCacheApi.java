package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * The type AudioCacheService implements. Its callers use the service's own methods, so the
 * interface declares none.
 */
public interface AudioCacheApi {
}

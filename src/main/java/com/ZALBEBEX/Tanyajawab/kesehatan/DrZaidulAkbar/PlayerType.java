package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}

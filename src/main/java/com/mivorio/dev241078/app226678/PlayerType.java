/*
 * A single-value enum: any PlayerType reference is STREAM or null.
 */
package com.mivorio.dev241078.app226678;

/**
 * How the player reaches its media; the screens only use STREAM.
 */
public enum PlayerType {
    STREAM
}

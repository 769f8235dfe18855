package com.E.L.I.lab.dev3939.andapps066;

/** How podcast episodes are played: streamed from their URL. */
public enum PlayerType {
    /**
     * The only value, so a switch on PlayerType has one case.
     */
    STREAM
}

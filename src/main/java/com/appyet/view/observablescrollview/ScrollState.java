package com.appyet.view.observablescrollview;

// UP: the content moved up (scroll position grew) during the last touch; DOWN: it moved down.
public enum ScrollState {
    STOP, UP, DOWN
}

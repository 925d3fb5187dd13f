/*
 * The two kinds of media that the picker lists and that LockTask treats differently.
 */
package com.video.locker;

public enum MediaType {
    VIDEO, IMAGE
}

package com.facebook;

/**
 * Stand-in for the Facebook SDK (sign-in and share service), which cannot be reached here.
 * The stand-in never fails, so nothing throws or reports it.
 */
public class FacebookException extends RuntimeException {
}

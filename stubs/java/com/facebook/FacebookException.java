package com.facebook;

/**
 * Stand-in for the Facebook SDK's exception (not served here).
 */
public class FacebookException extends RuntimeException {
}

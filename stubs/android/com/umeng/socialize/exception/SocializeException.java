// Stand-in for the third-party sign-in and share service, which can't run here: its error.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
}

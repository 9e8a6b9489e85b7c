/*
 * Declares a public class with no fields or methods.
 */
package com.iot.tn.app.user;

public class FbManager {
}

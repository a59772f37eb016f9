/*
 * Declares an empty class with no fields or methods.
 */
package com.minelix.ams501.xiami.util;

public class XiamiResponse {
}

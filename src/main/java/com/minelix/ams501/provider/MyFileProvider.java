/*
 * Empty subclass of FileProvider; it inherits all behaviour unchanged.
 */
package com.minelix.ams501.provider;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}

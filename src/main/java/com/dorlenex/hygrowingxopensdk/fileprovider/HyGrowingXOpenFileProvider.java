/*
 * Gives the SDK a FileProvider class of its own; all behaviour comes from the androidx
 * FileProvider.
 */
package com.dorlenex.hygrowingxopensdk.fileprovider;

import androidx.core.content.FileProvider;

public class HyGrowingXOpenFileProvider extends FileProvider {
}

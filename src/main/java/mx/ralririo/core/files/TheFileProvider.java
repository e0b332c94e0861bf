/*
 * Subclasses the androidx FileProvider unchanged, adding no behavior of its own.
 */
package mx.ralririo.core.files;

import androidx.core.content.FileProvider;

public class TheFileProvider extends FileProvider {
}

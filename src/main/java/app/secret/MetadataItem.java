/*
 * Serializable type whose only member lists two column names: key, value.
 */
package app.secret;

import java.io.Serializable;

final class MetadataItem implements Serializable {
    static final String[] PROJECTION = new String[]{"key", "value"};
}

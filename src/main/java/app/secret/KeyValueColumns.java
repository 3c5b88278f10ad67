package app.secret;

import java.io.Serializable;

final class KeyValueColumns implements Serializable {
    /**
     * Column names of a two-column key/value result, in this order.
     */
    static final String[] columns = new String[]{"key", "value"};
}

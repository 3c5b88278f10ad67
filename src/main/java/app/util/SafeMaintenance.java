package app.util;

import app.secret.SecretItemProvider;

import com.dalletra.secretsafelite.SecretSafe;

/**
 * Upkeep of the open safe when the list starts: brings an older data model up to date.
 */
public class SafeMaintenance {

    public static void perform(SecretSafe secretSafe) {
        int version = secretSafe.database.getDataModelVersion();
        if (version >= 0 && version < SecretItemProvider.dataModelVersion) {
            secretSafe.database.upgradeDataModel(version);
        }
    }
}

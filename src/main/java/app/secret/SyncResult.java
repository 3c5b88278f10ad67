package app.secret;

public class SyncResult {
    public enum SyncOutcome {
        NEW,            // a new item has been inserted
        UPDATED,        // the item has been updated
        TARGET_IS_NEWER // the stored item is left untouched - it is not older
    }

    private SecretItem item;
    private SyncOutcome outcome;

    SyncResult(SecretItem item, SyncOutcome outcome) {
        this.item = item;
        this.outcome = outcome;
    }

    /**
     * After a sync, NEW gives the inserted row's id; the other outcomes give the matched stored
     * row's id.
     */
    public long getItemId() {
        return item.itemId;
    }

    public SyncOutcome getOutcome() {
        return outcome;
    }
}

/*
 * Tallies an import run: the expected item count, how many were added, updated or skipped, and
 * whether it was cancelled.
 */
package app.vault;

public class ImportStats {
   public int count, added, updated, skipped;

   public boolean cancelled;

   public ImportStats(int total) {
      count = total;
      added = 0;
      updated = 0;
      skipped = 0;
      cancelled = false;
   }

   /**
    * Counts only items that were written, so skipped items are not included.
    */
   public int total() {
      return added + updated;
   }
}

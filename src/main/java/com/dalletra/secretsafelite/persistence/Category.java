package com.dalletra.secretsafelite.persistence;

/**
 * Data class for Categories and number of contained entries.
 */
public class Category {
    /**
     * Column names and their indexes in a category projection: _id at 0, count at 1.
     */
    final static public String _ID = "_id";
    final static public String COUNT = "count";
    final static public int PROJECTION__ID = 0;
    final static public int PROJECTION_COUNT = 1;

    String name;
    int numberOfEntries;

    public Category(String name, int numberOfEntries) {
        // A null or blank name is stored as null, so all empty categories share one value.
        this.name = (name == null) || (name.trim().length() == 0) ? null : name;
        this.numberOfEntries = numberOfEntries;
    }

    /**
     * Returns either a specific category name (non empty) or "null", if an "empty" category was assigned.
     * @return String
     */
    public String getName() {
        return name;
    }

    public int getNumberOfEntries() {
        return numberOfEntries;
    }

    public String getDisplayName() {
        return name == null? "Without category" : name;
    }

    /**
     * Blank or null category text is shown as "-".
     */
    public static String getDisplayName(String categories) {
        return (categories == null) || (categories.trim().length() == 0) ? "-" : categories;
    }

    @Override
    public String toString() {
        return "Category(" + name + ", " + numberOfEntries + ")";
    }
}

/*
 * Pairs a category name with a count, storing null for blank names, and maps null or blank
 * category strings to "-".
 */
package app.secret;

public class Category {
    private String name;
    private int count;

    Category(String name, int count) {
        // Whitespace-only names such as "  " also become null.
        this.name = name == null || name.trim().length() == 0 ? null : name;
        this.count = count;
    }

    public static String orDash(String cat) {
        return cat == null || cat.trim().length() == 0 ? "-" : cat;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Category(" + name + ", " + count + ")";
    }
}

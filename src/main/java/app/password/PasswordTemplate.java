package app.password;

public class PasswordTemplate {
    /*
     * Generator templates: alphabet names joined by "w", then "v", then the char count
     * for each alphabet joined by "w".
     * E.g. "ALPHA_MIXEDwNUMERIC_SAVEwSPECIALv6w1w1" means 6 chars from ALPHA_MIXED,
     * 1 char from NUMERIC_SAVE and 1 char from SPECIAL.
     */

    /**
     * Predefined templates. The position in this array is the template key used by PasswordGenerator.generate.
     */
    private static final PasswordTemplate[] templates = new PasswordTemplate[]{
            new PasswordTemplate("ALPHANUMERIC_LOWERCASEv8"),
            new PasswordTemplate("ALPHANUMERIC_LOWERCASEv12"),
            new PasswordTemplate("ALPHANUMERIC_LOWERCASEv16"),
            new PasswordTemplate("ALPHANUMERIC_MIXEDv8"),
            new PasswordTemplate("ALPHANUMERIC_MIXEDv12"),
            new PasswordTemplate("ALPHANUMERIC_MIXEDv16"),
            new PasswordTemplate("ALPHANUMERIC_MIXED_SPECIALv8"),
            new PasswordTemplate("ALPHANUMERIC_MIXED_SPECIALv12"),
            new PasswordTemplate("ALPHANUMERIC_MIXED_SPECIALv16"),
            new PasswordTemplate("ALPHA_MIXEDwNUMERIC_SAVEwSPECIALv6w1w1"),
            new PasswordTemplate("ALPHA_MIXEDwNUMERIC_SAVEwSPECIALv10w1w1"),
            new PasswordTemplate("ALPHA_MIXEDwNUMERIC_SAVEwSPECIALv14w1w1"),
            new PasswordTemplate("ALPHA_MIXEDwNUMERIC_SAVEwSPECIALv5w2w1"),
            new PasswordTemplate("ALPHA_MIXEDwNUMERIC_SAVEwSPECIALv9w2w1"),
            new PasswordTemplate("ALPHA_MIXEDwNUMERIC_SAVEwSPECIALv13w2w1"),
    };
    int[] alphabetIds;
    int[] counts;

    private PasswordTemplate(String template) {
        int separatorIndex = template.indexOf('v');
        // Extract and translate the alphabet string constants but leave the char count information
        String[] alphabetIds = template.substring(0, separatorIndex).split("w");
        this.alphabetIds = new int[alphabetIds.length];
        for (int i = 0; i < this.alphabetIds.length; i++) {
            this.alphabetIds[i] = indexOfAlphabet(alphabetIds[i]);
        }
        // Extract and parse the char count information leaving the alphabet string constants
        String[] alphabetCnts = template.substring(separatorIndex + 1).split("w");
        this.counts = new int[alphabetCnts.length];
        for (int i = 0; i < this.counts.length; i++) {
            this.counts[i] = Integer.parseInt(alphabetCnts[i]);
        }
    }

    private static int indexOfAlphabet(String name) {
        for (int i = 0; i < PasswordGenerator.alphabetNames.length; i++) {
            if (PasswordGenerator.alphabetNames[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Password generator alphabet string is invalid: \"" + name + "\"");
    }

    public static PasswordTemplate byIndex(int templateIndex) {
        return templates[templateIndex];
    }

    public static int count() {
        return templates.length;
    }
}

package app.secret;

public class Payload {
    public long id;
    public byte[] cipher;
    public byte[] salt;
    public String label;

    /**
     * Only id and cipher are set here; salt and label stay null.
     */
    public Payload(long id, byte[] cipher) {
        this.id = id;
        this.cipher = cipher;
    }
}

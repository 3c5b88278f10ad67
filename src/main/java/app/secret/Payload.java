package app.secret;

public class Payload {
    public long id;
    public byte[] cipher;
    public byte[] newCipher;
    public String label;

    /**
     * Only id and cipher are set here; newCipher and label stay null.
     */
    public Payload(long id, byte[] cipher) {
        this.id = id;
        this.cipher = cipher;
    }
}

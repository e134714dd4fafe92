package be.obravia.kpng.visualvoicemail.data.models;

/**
 * The voicemail account as the last STATUS SMS gave it: server, port, credentials and limits.
 */
public class Config {
    public String mServer = "";
    public Integer mIpt = 0;
    public String mU = "";
    public String mPw = "";
    public int mPwMinLength;
    public int mPwMaxLength;
    public int mGreetingsLength;
}

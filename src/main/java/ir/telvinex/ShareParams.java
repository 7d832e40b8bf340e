package ir.telvinex;

/*
 * What the page asked to share; run on the UI thread, it saves and shares the image on a background thread.
 */
public final class ShareParams implements Runnable {
    public final MainActivity.WebAppInterface bridge;
    public final String imageData;
    public final String text;
    public final String subject;

    public ShareParams(MainActivity.WebAppInterface bridge, String imageData, String text, String subject) {
        this.bridge = bridge;
        this.imageData = imageData;
        this.text = text;
        this.subject = subject;
    }

    @Override
    public void run() {
        new Thread(new ShareImageSaver(this)).start();
    }
}

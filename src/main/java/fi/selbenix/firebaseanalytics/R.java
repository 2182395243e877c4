package fi.selbenix.firebaseanalytics;

public final class R {
    private R() {
    }
}

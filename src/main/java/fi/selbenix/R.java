package fi.selbenix;

public final class R {
    private R() {
    }
}

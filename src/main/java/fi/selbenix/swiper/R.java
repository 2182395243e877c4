package fi.selbenix.swiper;

public final class R {
    private R() {
    }
}

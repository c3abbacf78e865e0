package app.foss.shared;

public final class R {
    private R() { }
}

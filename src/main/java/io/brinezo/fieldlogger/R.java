package io.brinezo.fieldlogger;

public final class R {
    private R() {}
}

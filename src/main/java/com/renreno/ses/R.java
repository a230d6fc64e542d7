package com.renreno.ses;

public final class R {
    private R() {}
}

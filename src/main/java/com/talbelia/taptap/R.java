package com.talbelia.taptap;

public final class R { private R() {} }

package com.taptap.sdk.themis.lite;

import com.taptap.sdk.kit.internal.TapTapKitInitProvider;

/** Stand-in for the TapTap SDK's second start-up content provider; it serves no data. */
public class ThemisProvider extends TapTapKitInitProvider {}
